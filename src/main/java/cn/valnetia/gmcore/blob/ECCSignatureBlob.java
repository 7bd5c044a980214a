/*
 * Mutable holder for the r and s parts of an ECC signature; the setters store the given arrays as
 * they are, without copying or length checks.
 */
package cn.valnetia.gmcore.blob;

/**
 * ECC签名结构，r 与 s 各 32 字节
 */
public final class ECCSignatureBlob {

    private byte[] mR = null;

    private byte[] mS = null;

    public ECCSignatureBlob() {
    }

    public final byte[] getR() {
        return mR;
    }

    public final void setR(byte[] r) {
        mR = r;
    }

    public final byte[] getS() {
        return mS;
    }

    public final void setS(byte[] s) {
        mS = s;
    }
}
