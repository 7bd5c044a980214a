/*
 * Checked exception for failed key operations, with a message and an optional cause.
 */
package cn.com.ixvolio.jcee.cm.exception;

/**
 * 密钥操作异常
 */
public class KeyOperationException extends Exception {

    public KeyOperationException(String err) {
        super(err);
    }

    public KeyOperationException(String err, Throwable e) {
        super(err, e);
    }

}
