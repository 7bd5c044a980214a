/*
 * Collects the bytes written through its array write methods into one growing buffer. On sign(),
 * it hands those bytes to the certificate's pkcs1 method, so a signer that streams its input can
 * use a certificate's private key. The second constructor argument is passed to pkcs1 as the pin.
 */
package cn.com.ixvolio.jcee.cm.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SignatureException;

public class SignatureOutputStream extends OutputStream {
    private ICertificate certificate = null;
    private String signAlgorithm = null;
    private byte[] buffer = null;

    public SignatureOutputStream(ICertificate certificate, String signAlgorithm) {
        this.certificate = certificate;
        this.signAlgorithm = signAlgorithm;
    }

    @Override
    public void write(int b) throws IOException {

    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Each call reallocates and copies: for example, 10 buffered bytes plus a 5-byte write
        // produce a new 15-byte array.
        if (buffer == null) {
            buffer = new byte[len];
            System.arraycopy(b, off, buffer, 0, len);
        } else {
            byte[] temp = new byte[buffer.length + len];
            System.arraycopy(buffer, 0, temp, 0, buffer.length);
            System.arraycopy(b, off, temp, buffer.length, len);
            buffer = temp;
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public byte[] sign() throws SignatureException {
        try {
            return certificate.pkcs1(buffer, signAlgorithm);
        } catch (Exception e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }
}
