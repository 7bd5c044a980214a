package cn.com.ixvolio.jcee.exception;

public class JCEEException extends Exception {

    public JCEEException(String err) {
        super(err);
    }

    public JCEEException(String err, Throwable e) {
        super(err, e);
    }
}
