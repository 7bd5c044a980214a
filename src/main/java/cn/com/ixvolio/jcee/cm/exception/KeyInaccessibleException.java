/*
 * Checked exception with a fixed message, signalling that a private key cannot be accessed.
 */
package cn.com.ixvolio.jcee.cm.exception;

/**
 * 私钥不可访问
 */
public class KeyInaccessibleException extends Exception {

    public KeyInaccessibleException() {
        super("private key is not accessible");
    }
}
