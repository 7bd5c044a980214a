/*
 * Pairs an ECCPublicKeyBlob with a raw private key and carries both across Android Parcels. The
 * parcel holds the public key's own encoding first, written and read by ECCPublicKeyBlob. It is
 * followed by the private key as a length, or -1 for null, and then its bytes. isValid combines
 * the public key's own check with a requirement for a 32-byte private key.
 */
package cn.valnetia.gmcore.blob;

import android.os.Parcel;
import android.os.Parcelable;

import cn.valnetia.gmcore.utils.StringUtils;

/**
 * ECC密钥对结构
 */
public final class ECCKeyPairBlob implements Parcelable {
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
    public static final Parcelable.Creator CREATOR = new ECCKeyPairBlobParcel();

    /* ===================================================================== */
    /* Fields ============================================================== */
    /* ===================================================================== */
    /**
     * 公钥
     */
    private ECCPublicKeyBlob mPublicKey = null;

    /**
     * 私钥
     */
    private byte[] mPrivateKey = null;

    /* ===================================================================== */
    /* Initialization ====================================================== */
    /* ===================================================================== */

    /**
     * 构造函数
     */
    public ECCKeyPairBlob() {
        // Starting with an empty public key object lets writeToParcel work on a default instance,
        // since it calls into mPublicKey without a null check. The private key stays null until it
        // is set.
        mPublicKey = new ECCPublicKeyBlob();
        mPrivateKey = null;
    }

    /**
     * 提供给 Parcelable 接口使用的构造函数
     */
    public ECCKeyPairBlob(Parcel in) {
        this.readFromParcel(in);
    }

    /* ===================================================================== */
    /* Public Methods ====================================================== */
    /* ===================================================================== */

    /**
     * 检查参数的有效性
     *
     * @param obj 密钥
     * @return true 有效, false 无效
     */
    public static boolean isValid(ECCKeyPairBlob obj) {
        if (obj == null) {
            return false;
        }
        return obj.isValid();
    }

    /**
     * 检查参数的有效性
     *
     * @return true 有效, false 无效
     */
    public final boolean isValid() {
        // The public key check is delegated to ECCPublicKeyBlob.isValid. After that the private
        // key must be exactly 32 bytes, so a 31- or 33-byte key fails.
        if (!ECCPublicKeyBlob.isValid(mPublicKey)) {
            return false;
        }
        if (mPrivateKey == null) {
            return false;
        }
        if (32 != mPrivateKey.length) {
            return false;
        }
        return true;
    }

    /**
     * 公钥
     */
    public final ECCPublicKeyBlob getPublicKey() {
        return mPublicKey;
    }

    public final void setPublicKey(ECCPublicKeyBlob publicKey) {
        // Accepts null, but writeToParcel then throws NullPointerException because it calls
        // mPublicKey directly.
        mPublicKey = publicKey;
    }

    /**
     * 私钥
     */
    public final byte[] getPrivateKey() {
        return mPrivateKey;
    }

    public final void setPrivateKey(byte[] privateKey) {
        // Stores the caller's array itself, without copying it.
        mPrivateKey = privateKey;
    }

    /**
     * 获取当前对象的字符串内容
     */
    @Override
    public final String toString() {
        // The public key part comes from ECCPublicKeyBlob.toString. The private key is printed as
        // hex with its length, for example PriKey:<hex>(32).
        StringBuilder bulider = new StringBuilder("");

        bulider.append("PubKey:");
        if (mPublicKey == null) {
            bulider.append("(null) ");
        } else {
            bulider.append(mPublicKey.toString());
        }
        bulider.append(ECCKeyPairBlob.Spliter);

        bulider.append("PriKey:");
        if (mPrivateKey == null) {
            bulider.append("(null) ");
        } else {
            bulider.append(StringUtils.bytesToHexString(mPrivateKey) + "(" + mPrivateKey.length + ") ");
        }
        bulider.append(ECCKeyPairBlob.Spliter);

        return bulider.toString();
    }

    public final void readFromParcel(Parcel in) {

        // A new public key object is created on every read, so an earlier instance is never
        // reused. Its reader must consume exactly what its writer produced, or the private key
        // length that follows is read from the wrong place.
        mPublicKey = new ECCPublicKeyBlob();
        mPublicKey.readFromParcel(in);

        int size = in.readInt();
        if (-1 == size) {
            mPrivateKey = null;
        } else {
            mPrivateKey = new byte[size];
            in.readByteArray(mPrivateKey);
        }
    }

    /* ===================================================================== */
    /* Automatic Members =================================================== */
    /* ===================================================================== */
    /* Implements Parcelable Interface ===================================== */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The public key must stay first, because readFromParcel reads it before the private key
        // length.
        mPublicKey.writeToParcel(dest, flags);
        // 私钥
        dest.writeInt((mPrivateKey == null) ? -1 : mPrivateKey.length);
        if (mPrivateKey != null) {
            dest.writeByteArray(mPrivateKey);
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }
}
