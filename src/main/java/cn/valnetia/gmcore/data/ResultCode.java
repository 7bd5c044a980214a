/*
 * Pairs each SKF result code with its numeric value, read through value(), and a short Chinese
 * message, read through toString(), which SecureCoreException uses as its message.
 */
package cn.valnetia.gmcore.data;

/**
 * SKF 接口返回码 (SAR_*)
 */
public enum ResultCode {
    SAR_OK(0x00000000, "成功"),
    SAR_FAIL(0x0A000001, "失败"),
    SAR_INVALIDPARAMERR(0x0A000006, "无效的参数"),
    SAR_HASHNOTEQUALERR(0x0A000010, "哈希值不相等"),
    SAR_KEYNOTFOUNTERR(0x0A00001B, "密钥未发现"),
    SAR_CERTNOTFOUNTERR(0x0A00001C, "证书未发现"),
    SAR_ECCDECRYPTERR(0x0A000021, "ECC解密错误"),
    SAR_PININCORRECT(0x0A000024, "PIN码错误"),
    SAR_PINLOCKED(0x0A000025, "PIN码已锁定"),
    SAR_APPLICATION_NOT_EXISTS(0x0A00002E, "应用不存在"),
    SAR_FILE_NOT_EXIST(0x0A000031, "文件不存在");

    /**
     * Numeric codes are 0 for success and of the form 0x0A0000xx for errors.
     */
    private final int mCode;
    private final String mText;

    ResultCode(int code, String text) {
        mCode = code;
        mText = text;
    }

    public final int value() {
        return mCode;
    }

    @Override
    public final String toString() {
        return mText;
    }
}
