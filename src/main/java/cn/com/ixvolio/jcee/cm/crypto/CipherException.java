/*
 * Checked exception that carries a message and the underlying cause; SparkCipher wraps its SM2 and
 * RSA failures in it.
 */
package cn.com.ixvolio.jcee.cm.crypto;

public class CipherException extends Exception {
	private static final long serialVersionUID = -2623309261327598087L;
	private int statusCode = -1;

	public CipherException(String errorResult, Exception e) {
		super(errorResult, e);
	}
}
