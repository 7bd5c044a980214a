/*
 * Checked exception that carries a ResultCode; both its message and toString give the code's text,
 * and getResultCode lets callers such as changeSignKeyPIN return the code instead.
 */
package cn.valnetia.gmcore.excep;

import cn.valnetia.gmcore.data.ResultCode;

/**
 * 安全内核异常，携带 SKF 返回码
 */
public class SecureCoreException extends Exception {

    private final ResultCode mResultCode;

    public SecureCoreException(ResultCode resultCode) {
        super(resultCode.toString());
        mResultCode = resultCode;
    }

    public ResultCode getResultCode() {
        return mResultCode;
    }

    @Override
    public String toString() {
        return mResultCode.toString();
    }
}
