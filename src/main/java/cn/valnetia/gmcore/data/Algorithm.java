/*
 * Lists SM4, SM2 and SM3 algorithm identifiers as enum constants that wrap their integer codes,
 * with lookups between code, constant and name. It also holds fixed byte lengths for SM4 blocks
 * and keys, SM2 keys, signatures and ciphertexts, and SM3 hashes. The switches in toReadableString
 * and get match on the plain int constants at the bottom, so each code is written twice and the
 * two copies must stay equal.
 */
package cn.valnetia.gmcore.data;

public enum Algorithm {
    Unknown(0),

    //对称算法,SMS4
    SGD_SM4(0x00000400),        //SMS4算法
    SGD_SM4_ECB(0x00000401),    //SMS4算法,ECB加密模式
    SGD_SM4_CBC(0x00000402),    //SMS4算法,CBC加密模式
    SGD_SM4_CFB(0x00000404),    //SMS4算法,CFB加密模式
    SGD_SM4_OFB(0x00000408),        //SMS4算法,OFB加密模式
    SGD_SM4_MAC(0x00000410),    //SMS4算法,MAC运算

    //非对称算法
    SGD_SM2(0x00020100),
    SGD_SM2_1(0x00020200),
    SGD_SM2_2(0x00020400),
    SGD_SM2_3(0x00020800),

    //杂凑算法
    SGD_SM3(0x00000001),
    /**
     * SGD_SM3_SM3 has no int constant and no case in either switch, so get(0x00020201) returns
     * Unknown and its readable name is "Unknown".
     */
    SGD_SM3_SM3(0x00020201);

    private int mValue = 0;

    private Algorithm(int value) {
        mValue = value;
    }

    public final int value() {
        return mValue;
    }

    public final String toString() {
        // Integer.toHexString gives lowercase digits with no zero padding, so SGD_SM4_CBC prints
        // as "0x402" and Unknown prints as "0x0".
        return "0x" + Integer.toHexString(mValue);
    }

    public final String toReadableString() {
        switch (mValue) {
            case SGD_SM4_ID:
                return "SGD_SM4";
            case SGD_SM4_ECB_ID:
                return "SGD_SM4_ECB";
            case SGD_SM4_CBC_ID:
                return "SGD_SM4_CBC";
            case SGD_SM4_CFB_ID:
                return "SGD_SM4_CFB";
            case SGD_SM4_OFB_ID:
                return "SGD_SM4_OFB";
            case SGD_SM4_MAC_ID:
                return "SGD_SM4_MAC";
            case SGD_SM2_ID:
                return "SGD_SM2";
            case SGD_SM2_1_ID:
                return "SGD_SM2_1";
            case SGD_SM2_2_ID:
                return "SGD_SM2_2";
            case SGD_SM2_3_ID:
                return "SGD_SM2_3";
            case SGD_SM3_ID:
                return "SGD_SM3";
            default:
                return "Unknown";
        }
    }

    /**
     * Maps a code back to its constant. Any code without a case, including 0, returns Unknown
     * rather than null.
     */
    public static Algorithm get(int value) {
        switch (value) {
            case SGD_SM4_ID:
                return SGD_SM4;
            case SGD_SM4_ECB_ID:
                return SGD_SM4_ECB;
            case SGD_SM4_CBC_ID:
                return SGD_SM4_CBC;
            case SGD_SM4_CFB_ID:
                return SGD_SM4_CFB;
            case SGD_SM4_OFB_ID:
                return SGD_SM4_OFB;
            case SGD_SM4_MAC_ID:
                return SGD_SM4_MAC;
            case SGD_SM2_ID:
                return SGD_SM2;
            case SGD_SM2_1_ID:
                return SGD_SM2_1;
            case SGD_SM2_2_ID:
                return SGD_SM2_2;
            case SGD_SM2_3_ID:
                return SGD_SM2_3;
            case SGD_SM3_ID:
                return SGD_SM3;
            default:
                return Unknown;
        }
    }

    public static final int MAX_IV_LENGTH = 16;                         //分组密码的最大IV长度

    public static final int SM4_BLOCK_LENGTH = 16;                  //SM4密码分组长度
    public static final int SM4_KEY_LENGTH = 16;                        //SM4密码密钥长度

    public static final byte ECC_COORDINATE_PREFIX = 0x04;          //03打头的对应公钥为单坐标点表示,04打头的对应公钥为双坐标点表示
    public static final int SM2_PUB_KEY_LENGTH = 64;                //SM2公钥长度
    /**
     * 65 bytes: the 64-byte key with ECC_COORDINATE_PREFIX in front.
     */
    public static final int SM2_PUB_KEY_LENGTH_WITH_PREFIX = SM2_PUB_KEY_LENGTH + 1;
    /**
     * Length of each 32-byte half of the 64-byte public key.
     */
    public static final int SM2_PUB_KEY_LENGTH_HALF = 32;               //SM2公钥分段长度
    public static final int SM2_PRI_KEY_LENGTH = 32;                //SM2私钥长度
    //  SM2签名的结果为64字节bit串
    public static final int SM2_SIGN_RESULT_LENGTH = 64;                       //SM2签名结果长度
    public static final int SM2_SIGN_RESULT_LENGTH_HALF = 32;               //SM2分段签名结果长度
    public static final int MIN_SM2_CIPHER_BLOB_LENGTH = 97;            //SM2最少加密结果长度
    public static final int SM2_ENCRYPTED_SM4_KEY_LENGTH = 113;         //SM2加密SM4密钥的长度

    public static final int SM3_HASH_LENGTH = 32;                   //SM3杂凑长度

    /**
     * Switch case labels must be compile-time constants, so these ints repeat the enum constructor
     * arguments instead of calling value().
     */
    public static final int SGD_SM4_ID = 0x00000400;        //SMS4算法
    public static final int SGD_SM4_ECB_ID = 0x00000401;    //SMS4算法,ECB加密模式
    public static final int SGD_SM4_CBC_ID = 0x00000402;    //SMS4算法,CBC加密模式
    public static final int SGD_SM4_CFB_ID = 0x00000404;    //SMS4算法,CFB加密模式
    public static final int SGD_SM4_OFB_ID = 0x00000408;    //SMS4算法,OFB加密模式
    public static final int SGD_SM4_MAC_ID = 0x00000410;    //SMS4算法,MAC运算


    public static final int SGD_SM2_ID = 0x00020100;

    public static final int SGD_SM2_1_ID = 0x00020200;

    public static final int SGD_SM2_2_ID = 0x00020400;

    public static final int SGD_SM2_3_ID = 0x00020800;

    public static final int SGD_SM3_ID = 0x00000001;        //SM3杂凑算法
}
