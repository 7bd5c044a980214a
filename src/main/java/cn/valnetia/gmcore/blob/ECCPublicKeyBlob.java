/*
 * Holds an ECC public key as X and Y coordinate arrays plus a bit length that defaults to 256. A
 * key is valid only when both coordinates are exactly 32 bytes; toByteArray and readFromByteArray
 * convert to and from the 65-byte uncompressed form, and the Parcel methods carry all three
 * fields, nulls included, across Parcelable boundaries.
 */
package cn.valnetia.gmcore.blob;

import android.os.Parcel;
import android.os.Parcelable;

import cn.valnetia.gmcore.utils.StringUtils;

/**
 * ECC公钥结构，按 0x04 || X || Y 的格式序列化
 */
public final class ECCPublicKeyBlob implements Parcelable {
    private static final String Spliter = ", ";

    /**
     * Declared with the raw Creator type; ECCPublicKeyBlobParcel builds instances through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new ECCPublicKeyBlobParcel();

    /**
     * 模长
     */
    private int mBitLen = 256;

    /**
     * X坐标
     */
    private byte[] mXCoordinate = null;

    /**
     * Y坐标
     */
    private byte[] mYCoordinate = null;

    public ECCPublicKeyBlob() {
    }

    public ECCPublicKeyBlob(Parcel in) {
        this.readFromParcel(in);
    }

    public static boolean isValid(ECCPublicKeyBlob obj) {
        if (obj == null) {
            return false;
        }
        return obj.isValid();
    }

    public final boolean isValid() {
        // Checks presence and length only.
        return mXCoordinate != null && mYCoordinate != null
                && 32 == mXCoordinate.length && 32 == mYCoordinate.length;
    }

    public final int getBitLen() {
        return mBitLen;
    }

    public final byte[] getXCoordinate() {
        // Returns the stored array itself, so a caller's changes alter this key.
        return mXCoordinate;
    }

    public final void setXCoordinate(byte[] xCoordinate) {
        mXCoordinate = xCoordinate;
    }

    public final byte[] getYCoordinate() {
        return mYCoordinate;
    }

    public final void setYCoordinate(byte[] yCoordinate) {
        mYCoordinate = yCoordinate;
    }

    public final byte[] toByteArray() {
        // Returns null for an invalid key, so callers validate first, as SecureCoreDevice does.
        if (!isValid()) {
            return null;
        }
        // Byte 0 is 0x04, bytes 1–32 hold X and bytes 33–64 hold Y: 1 + 32 + 32 = 65.
        byte[] result = new byte[65];
        result[0] = 0x4;
        System.arraycopy(mXCoordinate, 0, result, 1, 32);
        System.arraycopy(mYCoordinate, 0, result, 33, 32);
        return result;
    }

    /**
     * Parses 0x04 || X || Y (65 bytes). Returns false and leaves the fields unchanged otherwise.
     */
    public final boolean readFromByteArray(byte[] src) {
        if (src == null || src.length != 65 || src[0] != 0x4) {
            return false;
        }
        // Fresh arrays, so the key shares no storage with src.
        mXCoordinate = new byte[32];
        mYCoordinate = new byte[32];
        System.arraycopy(src, 1, mXCoordinate, 0, 32);
        System.arraycopy(src, 33, mYCoordinate, 0, 32);
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder bulider = new StringBuilder("");
        bulider.append("BitLen:").append(mBitLen).append(ECCPublicKeyBlob.Spliter);
        // Coordinates print as hex, "(null) " marks a missing one, and every item, the last
        // included, ends with the separator.
        bulider.append("X:").append(mXCoordinate == null ? "(null) " : StringUtils.bytesToHexString(mXCoordinate));
        bulider.append(ECCPublicKeyBlob.Spliter);
        bulider.append("Y:").append(mYCoordinate == null ? "(null) " : StringUtils.bytesToHexString(mYCoordinate));
        bulider.append(ECCPublicKeyBlob.Spliter);
        return bulider.toString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mBitLen);
        // Each coordinate is written as its length and then its bytes, with -1 for null;
        // readFromParcel must read in the same order.
        dest.writeInt((mXCoordinate == null) ? -1 : mXCoordinate.length);
        if (mXCoordinate != null) {
            dest.writeByteArray(mXCoordinate);
        }
        dest.writeInt((mYCoordinate == null) ? -1 : mYCoordinate.length);
        if (mYCoordinate != null) {
            dest.writeByteArray(mYCoordinate);
        }
    }

    public final void readFromParcel(Parcel in) {
        mBitLen = in.readInt();
        int size = in.readInt();
        // The size is read first because Parcel.readByteArray needs a destination whose length
        // matches what was written.
        if (-1 == size) {
            mXCoordinate = null;
        } else {
            mXCoordinate = new byte[size];
            in.readByteArray(mXCoordinate);
        }
        size = in.readInt();
        if (-1 == size) {
            mYCoordinate = null;
        } else {
            mYCoordinate = new byte[size];
            in.readByteArray(mYCoordinate);
        }
    }
}
