/*
 * Checked exception for certificate store failures, built from a message, a cause, or both.
 */
package cn.com.ixvolio.jcee.cm.exception;

/**
 * 证书存储介质异常
 */
public class StoreException extends Exception {

    public StoreException(String err) {
        super(err);
    }

    public StoreException(String err, Throwable e) {
        super(err, e);
    }

    public StoreException(Throwable e) {
        super(e);
    }
}
