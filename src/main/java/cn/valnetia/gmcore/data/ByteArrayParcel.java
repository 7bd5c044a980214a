/*
 * Parcelable creator that rebuilds ByteArray objects through their Parcel constructor and
 * allocates typed arrays of them.
 */
package cn.valnetia.gmcore.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class ByteArrayParcel implements Parcelable.Creator<ByteArray> {
    @Override
    public ByteArray createFromParcel(Parcel in) {
        return new ByteArray(in);
    }

    @Override
    public ByteArray[] newArray(int size) {
        return new ByteArray[size];
    }
}
