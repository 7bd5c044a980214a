/*
 * Parcelable creator that rebuilds BlockCipherParam through its Parcel constructor and allocates
 * typed arrays of it.
 */
package cn.valnetia.gmcore.blob;

import android.os.Parcel;
import android.os.Parcelable;

public final class BlockCipherParamParcel implements Parcelable.Creator<BlockCipherParam> {
    @Override
    public BlockCipherParam createFromParcel(Parcel in) {
        return new BlockCipherParam(in);
    }

    @Override
    public BlockCipherParam[] newArray(int size) {
        return new BlockCipherParam[size];
    }
}
