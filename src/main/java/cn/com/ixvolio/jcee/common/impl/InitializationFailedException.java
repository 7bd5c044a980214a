/*
 * Checked exception for failures that set up or run a cipher, such as an unsupported SM4 mode or a
 * bad key.
 */
package cn.com.ixvolio.jcee.common.impl;

/**
 * 密码算法初始化失败
 */
public class InitializationFailedException extends Exception {

    public InitializationFailedException(String err, Throwable e) {
        super(err, e);
    }
}
