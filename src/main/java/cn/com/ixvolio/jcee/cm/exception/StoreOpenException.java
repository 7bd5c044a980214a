/*
 * Checked exception for a store that cannot be opened; it carries only a message.
 */
package cn.com.ixvolio.jcee.cm.exception;

public class StoreOpenException extends Exception {
    public StoreOpenException(String err) {
        super(err);
    }
}
