/*
 * Parcelable creator that rebuilds ECCPublicKeyBlob through its Parcel constructor and allocates
 * typed arrays of it.
 */
package cn.valnetia.gmcore.blob;

import android.os.Parcel;
import android.os.Parcelable;

public final class ECCPublicKeyBlobParcel implements Parcelable.Creator<ECCPublicKeyBlob> {
    @Override
    public ECCPublicKeyBlob createFromParcel(Parcel in) {
        return new ECCPublicKeyBlob(in);
    }

    @Override
    public ECCPublicKeyBlob[] newArray(int size) {
        return new ECCPublicKeyBlob[size];
    }
}
