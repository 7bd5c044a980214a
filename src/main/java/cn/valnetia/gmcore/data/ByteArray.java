/*
 * Wraps a byte array so it can pass through an Android Parcel while keeping null distinct from an
 * empty array. writeToParcel writes the length, or -1 for null, followed by the bytes, and
 * readFromParcel reads them in the same order, so the two methods must change together.
 */
package cn.valnetia.gmcore.data;

import android.os.Parcel;
import android.os.Parcelable;

import cn.valnetia.gmcore.utils.StringUtils;

public final class ByteArray implements Parcelable {
    private byte[] mByteArray = null;

    public ByteArray() {
        mByteArray = null;
    }

    public ByteArray(Parcel in) {
        readFromParcel(in);
    }

    public final void setByteArray(byte[] byteArray) {
        mByteArray = byteArray;
    }

    public final byte[] getByteArray() {
        return mByteArray;
    }

    @Override
    public final String toString() {
        if (null == mByteArray) {
            return "(null)";
        } else {
            return StringUtils.bytesToHexString(mByteArray);
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeInt(null == mByteArray ? -1 : mByteArray.length);

        if (null != mByteArray) {
            out.writeByteArray(mByteArray);
        }
    }

    public final void readFromParcel(Parcel in) {
        int len = in.readInt();

        if (-1 == len) {
            mByteArray = null;
        } else {
            // The array is sized from the written length because Parcel.readByteArray fills an
            // existing array and requires its length to match.
            mByteArray = new byte[len];

            in.readByteArray(mByteArray);
        }
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new ByteArrayParcel();
}
