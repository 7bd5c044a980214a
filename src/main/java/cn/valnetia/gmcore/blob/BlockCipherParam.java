/*
 * Holds block cipher settings (an IV, a padding type code and a feedback bit length) and carries
 * them across Android Parcels. writeToParcel and readFromParcel must keep the same field order:
 * the IV as a length, or -1 for null, followed by its bytes, then the padding type, then the
 * feedback length. Validity depends only on the padding type.
 */
package cn.valnetia.gmcore.blob;

import android.os.Parcel;
import android.os.Parcelable;

import cn.valnetia.gmcore.data.PaddingType;
import cn.valnetia.gmcore.utils.StringUtils;

/**
 * 分组密码算法相关参数
 */
public final class BlockCipherParam implements Parcelable {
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
    public static final Parcelable.Creator CREATOR = new BlockCipherParamParcel();

    /* ===================================================================== */
    /* Fields ============================================================== */
    /* ===================================================================== */
    /**
     * 初始向量
     */
    private byte[] mIV = null;

    /**
     * 填充方法
     */
    private int mPaddingType = 0;

    /**
     * 反馈值的长度
     */
    private int mFeedBitLen = 0;

    /* ===================================================================== */
    /* Initialization ====================================================== */
    /* ===================================================================== */

    /**
     * 构造函数
     */
    public BlockCipherParam() {
        mIV = null;
    }

    /**
     * 提供给 Parcelable 接口使用的构造函数
     */
    public BlockCipherParam(Parcel in) {
        // All state comes from the parcel, read in the order writeToParcel wrote it.
        this.readFromParcel(in);
    }

    /* ===================================================================== */
    /* Public Methods ====================================================== */
    /* ===================================================================== */

    /**
     * 检查参数的有效性(需要注意的是此方法可能并不适用于所有的分组密码算法,
     * 有的分组密码算法不需要进行IV,有些分组密码算法不需要填充方法)
     */
    public static boolean isValid(BlockCipherParam param) {
        if (param == null) {
            return false;
        }
        return param.isValid();
    }

    /**
     * 检查参数的有效性
     */
    public final boolean isValid() {
        // Only NoPadding and PKCS5Padding pass. The IV and feedback length are not checked, so a
        // parameter with a null IV still counts as valid.
        if (PaddingType.NoPadding.value() == mPaddingType) {
            return true;
        }
        if (PaddingType.PKCS5Padding.value() == mPaddingType) {
            return true;
        }
        return false;
    }

    /**
     * 初始向量
     */
    public final byte[] getIV() {
        return mIV;
    }

    public final void setIV(byte[] ihv) {
        // Stores the caller's array itself, not a copy, so later changes to that array show up
        // here and in the parcel.
        mIV = ihv;
    }

    /**
     * 填充方法
     */
    public final int getPaddingTypeValue() {
        return mPaddingType;
    }

    public final PaddingType getPaddingType() {
        return PaddingType.get(mPaddingType);
    }

    public final void setPaddingType(PaddingType paddingType) {
        // A null argument throws NullPointerException when value() is called on it.
        this.mPaddingType = paddingType.value();
    }

    /**
     * 反馈值的长度
     */
    public final int getFeedBitLen() {
        return mFeedBitLen;
    }

    public final void setFeedBitLen(int feedBitLen) {
        this.mFeedBitLen = feedBitLen;
    }

    /**
     * 获取当前对象的字符串内容
     */
    @Override
    public final String toString() {
        // The output ends with a trailing separator. For a 16-byte IV it reads IV:<hex>(16):,
        // PaddingType:<n>, FeedBitLen:<n>, and a missing IV prints as (null).
        StringBuilder bulider = new StringBuilder();

        bulider.append("IV:");
        if (mIV == null) {
            bulider.append("(null)");
        } else {
            bulider.append(StringUtils.bytesToHexString(mIV));
            bulider.append("(" + mIV.length + "):");
        }
        bulider.append(BlockCipherParam.Spliter);

        bulider.append("PaddingType:" + mPaddingType);
        bulider.append(BlockCipherParam.Spliter);

        bulider.append("FeedBitLen:" + mFeedBitLen);
        bulider.append(BlockCipherParam.Spliter);

        return bulider.toString();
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

        // 初始向量
        dest.writeInt((mIV == null) ? -1 : mIV.length);
        // This leading int is separate from the length that writeByteArray stores itself. Its -1
        // value is what lets the reader restore a null IV rather than an empty array.
        if (mIV != null) {
            dest.writeByteArray(mIV);
        }

        // 填充方法
        dest.writeInt(mPaddingType);

        // 反馈值的长度
        dest.writeInt(mFeedBitLen);
    }

    public final void readFromParcel(Parcel in) {
        int size;

        // 初始向量
        size = in.readInt();
        // The array is sized from the written length so that readByteArray finds a matching
        // length.
        if (-1 == size) {
            mIV = null;
        } else {
            mIV = new byte[size];
            in.readByteArray(mIV);
        }

        // 填充方法
        mPaddingType = in.readInt();

        // 反馈值的长度
        mFeedBitLen = in.readInt();
    }
}
