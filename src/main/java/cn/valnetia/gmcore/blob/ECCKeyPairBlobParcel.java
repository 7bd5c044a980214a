/*
 * Parcelable creator that rebuilds ECCKeyPairBlob through its Parcel constructor and allocates
 * typed arrays.
 */
package cn.valnetia.gmcore.blob;

import android.os.Parcel;
import android.os.Parcelable;

public final class ECCKeyPairBlobParcel implements Parcelable.Creator<ECCKeyPairBlob> {
    @Override
    public ECCKeyPairBlob createFromParcel(Parcel in) {
        return new ECCKeyPairBlob(in);
    }

    @Override
    public ECCKeyPairBlob[] newArray(int size) {
        return new ECCKeyPairBlob[size];
    }
}
