/*
 * Holds an ECC ciphertext as four byte fields (X and Y coordinates, a hash and the encrypted
 * message) and converts it to and from two encodings. toByteArray and readFromByteArray use a flat
 * layout: a 0x04 byte followed by X, Y, HASH and the cipher, where reading fixes the first three
 * at 32 bytes each. writeToParcel and readFromParcel carry length-prefixed fields in the same
 * order for Android Parcels. isValid checks the shape that the flat layout expects.
 */
package cn.valnetia.gmcore.blob;

import android.os.Parcel;
import android.os.Parcelable;

import cn.valnetia.gmcore.utils.StringUtils;

/**
 * ECC加密填充结构
 */
public final class ECCCipherBlob implements Parcelable {
    /* ===================================================================== */
    /* Static Members ====================================================== */
    /* ===================================================================== */
    /**
     * 字段分隔符
     */
    private static final String Spliter = ", ";

    /**
     * 外部类访问实例的工具对象
     */
    public static final Parcelable.Creator CREATOR = new ECCCipherBlobParcel();

    /* ===================================================================== */
    /* Fields ============================================================== */
    /* ===================================================================== */
    /**
     * X坐标
     */
    private byte[] mXCoordinate = null;

    /**
     * Y坐标
     */
    private byte[] mYCoordinate = null;

    /**
     * HASH
     */
    private byte[] mHASH = null;

    /**
     * 加密后的消息
     */
    private byte[] mCipher = null;

    /* ===================================================================== */
    /* Initialization ====================================================== */
    /* ===================================================================== */

    /**
     * 构造函数
     */
    public ECCCipherBlob() {
        mXCoordinate = null;
        mYCoordinate = null;
        mHASH = null;
        mCipher = null;
    }

    /**
     * 提供给 Parcelable 接口使用的构造函数
     */
    public ECCCipherBlob(Parcel in) {
        // Fields are filled from the parcel in the order writeToParcel wrote them.
        this.readFromParcel(in);
    }

    /* ===================================================================== */
    /* Public Methods ====================================================== */
    /* ===================================================================== */

    /**
     * 检查参数的有效性
     */
    public static boolean isValid(ECCCipherBlob obj) {
        if (obj == null) {
            return false;
        }
        return obj.isValid();
    }

    /**
     * 检查参数的有效性
     */
    public final boolean isValid() {
        // Valid means all four fields are set, X, Y and HASH are exactly 32 bytes each, and the
        // cipher holds at least one byte. A blob of 32, 32, 32 and 0 bytes fails only on the last
        // check.
        if (mXCoordinate == null) {
            return false;
        }
        if (mYCoordinate == null) {
            return false;
        }
        if (mHASH == null) {
            return false;
        }
        if (mCipher == null) {
            return false;
        }
        if (32 != mXCoordinate.length) {
            return false;
        }
        if (32 != mYCoordinate.length) {
            return false;
        }
        if (32 != mHASH.length) {
            return false;
        }
        if (mCipher.length <= 0) {
            return false;
        }
        return true;
    }

    /**
     * X坐标
     */
    public final byte[] getXCoordinate() {
        return mXCoordinate;
    }

    /**
     * The setters keep the caller's array without copying and do not check its length; a wrong
     * size shows up only later, through isValid.
     */
    public final void setXCoordinate(byte[] xCoordinate) {
        mXCoordinate = xCoordinate;
    }

    /**
     * Y坐标
     */
    public final byte[] getYCoordinate() {
        return mYCoordinate;
    }

    public final void setYCoordinate(byte[] yCoordinate) {
        mYCoordinate = yCoordinate;
    }

    /**
     * HASH
     */
    public final byte[] getHASH() {
        return mHASH;
    }

    public final void setHASH(byte[] hASH) {
        mHASH = hASH;
    }

    /**
     * 加密后的消息
     */
    public final byte[] getCipher() {
        return mCipher;
    }

    public final void setCipher(byte[] cipher) {
        mCipher = cipher;
    }

    /**
     * 获取当前对象的字符串内容
     */
    @Override
    public final String toString() {
        // Each present field appears as hex followed by its length in brackets, and a null field
        // appears as (null). A separator follows every field, including the last.
        StringBuilder bulider = new StringBuilder("");

        bulider.append("X:");
        if (mXCoordinate == null) {
            bulider.append("(null) ");
        } else {
            bulider.append(StringUtils.bytesToHexString(mXCoordinate) + "(" + mXCoordinate.length + ") ");
        }
        bulider.append(ECCCipherBlob.Spliter);

        bulider.append("Y:");
        if (mYCoordinate == null) {
            bulider.append("(null) ");
        } else {
            bulider.append(StringUtils.bytesToHexString(mYCoordinate) + "(" + mYCoordinate.length + ") ");
        }
        bulider.append(ECCCipherBlob.Spliter);

        bulider.append("HASH:");
        if (mHASH == null) {
            bulider.append("(null)");
        } else {
            bulider.append(StringUtils.bytesToHexString(mHASH) + "(" + mHASH.length + ") ");
        }
        bulider.append(ECCCipherBlob.Spliter);

        bulider.append("Cipher:");
        if (mCipher == null) {
            bulider.append("(null)");
        } else {
            bulider.append(StringUtils.bytesToHexString(mCipher) + "(" + mCipher.length + ") ");
        }
        bulider.append(ECCCipherBlob.Spliter);

        return bulider.toString();
    }

    /**
     * 按 0x04 || X || Y || HASH || Cipher 的格式序列化
     */
    public final byte[] toByteArray() {
        // Returns null if any field is missing. Lengths are not checked, so the result matches the
        // fixed 32-byte layout that readFromByteArray expects only when isValid holds.
        if (mXCoordinate == null || mYCoordinate == null || mHASH == null || mCipher == null) {
            return null;
        }

        // The total size is 1 + X + Y + HASH + Cipher lengths. With 32-byte parts and a 16-byte
        // cipher that is 113 bytes, with X at offset 1, Y at 33, HASH at 65 and the cipher at 97.
        byte[] result = new byte[1 + mXCoordinate.length + mYCoordinate.length + mHASH.length + mCipher.length];
        result[0] = 0x4;
        System.arraycopy(mXCoordinate, 0, result, 1, mXCoordinate.length);
        System.arraycopy(mYCoordinate, 0, result, 1 + mXCoordinate.length, mYCoordinate.length);
        System.arraycopy(mHASH, 0, result, 1 + mXCoordinate.length + mYCoordinate.length, mHASH.length);
        System.arraycopy(mCipher, 0, result, 1 + mXCoordinate.length + mYCoordinate.length + mHASH.length,
                mCipher.length);
        return result;
    }

    public final boolean readFromByteArray(byte[] src) {
        if (src == null) {
            return false;
        }

        // 97 is the fixed prefix: the 0x04 byte plus three 32-byte fields. An input of exactly 97
        // bytes is accepted and leaves an empty cipher, which isValid then rejects.
        if (src.length < 1 + 32 + 32 + 32) {
            return false;
        }

        // On any early false return the existing fields are left untouched.
        if (src[0] != 0x4) {
            return false;
        }

        // Fresh arrays are filled by copying, so the blob shares no storage with src. The cipher
        // takes everything after offset 97: 113 input bytes give a 16-byte cipher.
        mXCoordinate = new byte[32];
        mYCoordinate = new byte[32];
        mHASH = new byte[32];
        mCipher = new byte[src.length - 97];
        System.arraycopy(src, 1, mXCoordinate, 0, 32);
        System.arraycopy(src, 1 + 32, mYCoordinate, 0, 32);
        System.arraycopy(src, 1 + 32 + 32, mHASH, 0, 32);
        System.arraycopy(src, 1 + 32 + 32 + 32, mCipher, 0, src.length - 97);
        return true;
    }

    /* ===================================================================== */
    /* Automatic Members =================================================== */
    /* ===================================================================== */
    /* Implements Parcelable Interface ===================================== */
    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // X坐标
        dest.writeInt((mXCoordinate == null) ? -1 : mXCoordinate.length);
        // Each field is written as its length, or -1 for null, and then its bytes when present.
        // readFromParcel depends on this exact order of X, Y, HASH and Cipher.
        if (mXCoordinate != null) {
            dest.writeByteArray(mXCoordinate);
        }

        // Y坐标
        dest.writeInt((mYCoordinate == null) ? -1 : mYCoordinate.length);
        if (mYCoordinate != null) {
            dest.writeByteArray(mYCoordinate);
        }

        // HASH
        dest.writeInt((mHASH == null) ? -1 : mHASH.length);
        if (mHASH != null) {
            dest.writeByteArray(mHASH);
        }

        // 加密后的消息
        dest.writeInt((mCipher == null) ? -1 : mCipher.length);
        if (mCipher != null) {
            dest.writeByteArray(mCipher);
        }
    }

    public final void readFromParcel(Parcel in) {
        int size;
        // X坐标
        size = in.readInt();
        // A size of -1 restores null; any other size allocates a matching array before
        // readByteArray fills it.
        if (-1 == size) {
            mXCoordinate = null;
        } else {
            mXCoordinate = new byte[size];
            in.readByteArray(mXCoordinate);
        }

        // Y坐标
        size = in.readInt();
        if (-1 == size) {
            mYCoordinate = null;
        } else {
            mYCoordinate = new byte[size];
            in.readByteArray(mYCoordinate);
        }

        // HASH
        size = in.readInt();
        if (-1 == size) {
            mHASH = null;
        } else {
            mHASH = new byte[size];
            in.readByteArray(mHASH);
        }

        // 加密后的消息
        size = in.readInt();
        if (-1 == size) {
            mCipher = null;
        } else {
            mCipher = new byte[size];
            in.readByteArray(mCipher);
        }
    }
}
