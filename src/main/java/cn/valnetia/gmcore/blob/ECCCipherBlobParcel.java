/*
 * Parcelable creator that rebuilds ECCCipherBlob through its Parcel constructor and allocates
 * typed arrays.
 */
package cn.valnetia.gmcore.blob;

import android.os.Parcel;
import android.os.Parcelable;

public final class ECCCipherBlobParcel implements Parcelable.Creator<ECCCipherBlob> {
    @Override
    public ECCCipherBlob createFromParcel(Parcel in) {
        return new ECCCipherBlob(in);
    }

    @Override
    public ECCCipherBlob[] newArray(int size) {
        return new ECCCipherBlob[size];
    }
}
