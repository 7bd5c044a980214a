/*
 * Provides the SM2, SM3 and SM4 operations that LocalContainer builds on, all over the sm2p256v1
 * curve. Keys are raw bytes: a 32-byte big-endian private scalar and a 65-byte uncompressed point
 * 0x04 || X || Y. Signing works on a digest that is already computed, normally hashWithZ's SM3(Z
 * || M). Encryption and decryption convert between the library engine's C1 || C2 || C3 byte string
 * and the X, Y, HASH and Cipher fields of ECCCipherBlob, while sm3 and sm4Ecb serve PIN checks and
 * key wrapping.
 */
package cn.valnetia.gmcore.cls;

import cn.valnetia.gmcore.blob.ECCCipherBlob;
import cn.valnetia.gmcore.blob.ECCPublicKeyBlob;
import cn.valnetia.gmcore.blob.ECCSignatureBlob;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.spongycastle.asn1.gm.GMNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.SM3Digest;
import org.spongycastle.crypto.engines.SM2Engine;
import org.spongycastle.crypto.engines.SM4Engine;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.BigIntegers;

/**
 * 软件密码模块的 SM2/SM3/SM4 运算（sm2p256v1 曲线）
 */
public final class SM2Operator {

    /**
     * GM/T 0009 默认用户身份标识
     */
    public static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

    /**
     * The curve parameters are loaded once; DOMAIN gives every operation the curve, G, n and h,
     * and RANDOM is shared by key generation, signing and encryption.
     */
    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(X9.getCurve(), X9.getG(), X9.getN(), X9.getH());
    private static final SecureRandom RANDOM = new SecureRandom();

    private SM2Operator() {
    }

    /**
     * @return 32 字节私钥 d
     */
    public static byte[] generatePrivateKey() {
        // Rejection sampling on n.bitLength() random bits until 1 ≤ d ≤ n − 2; n − 1 is excluded
        // because signing inverts d + 1 mod n.
        BigInteger n = DOMAIN.getN();
        BigInteger d;
        do {
            d = new BigInteger(n.bitLength(), RANDOM);
        } while (d.signum() == 0 || d.compareTo(n.subtract(BigInteger.ONE)) >= 0);
        // Left-padded to exactly 32 bytes so small scalars keep a fixed length.
        return BigIntegers.asUnsignedByteArray(32, d);
    }

    /**
     * @return 0x04 || X || Y
     */
    public static byte[] publicKeyOf(byte[] privateKey) {
        // Computes d·G from the bytes read as an unsigned number, normalizes it to affine form and
        // encodes it uncompressed in 65 bytes.
        return DOMAIN.getG().multiply(new BigInteger(1, privateKey)).normalize().getEncoded(false);
    }

    public static ECPoint decodePoint(byte[] encoded) {
        return DOMAIN.getCurve().decodePoint(encoded);
    }

    /**
     * SM3(Z || M)，Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA)
     */
    public static byte[] hashWithZ(byte[] publicKey, byte[] data) {
        // ENTL is the user ID length in bits: 16 bytes give 128, fed as the two bytes 0x00 and
        // 0x80, high byte first.
        ECPoint q = decodePoint(publicKey).normalize();
        SM3Digest digest = new SM3Digest();
        int entl = DEFAULT_USER_ID.length * 8;
        digest.update((byte) (entl >> 8));
        digest.update((byte) entl);
        digest.update(DEFAULT_USER_ID, 0, DEFAULT_USER_ID.length);
        update(digest, DOMAIN.getCurve().getA().toBigInteger());
        update(digest, DOMAIN.getCurve().getB().toBigInteger());
        update(digest, DOMAIN.getG().getAffineXCoord().toBigInteger());
        update(digest, DOMAIN.getG().getAffineYCoord().toBigInteger());
        update(digest, q.getAffineXCoord().toBigInteger());
        update(digest, q.getAffineYCoord().toBigInteger());
        // doFinal resets the digest, so the same object then hashes Z || data.
        byte[] z = new byte[32];
        digest.doFinal(z, 0);
        digest.update(z, 0, z.length);
        digest.update(data, 0, data.length);
        byte[] e = new byte[32];
        digest.doFinal(e, 0);
        return e;
    }

    /**
     * Each value is padded to 32 bytes, so a coordinate with leading zero bytes is still hashed at
     * full field length.
     */
    private static void update(SM3Digest digest, BigInteger value) {
        byte[] bytes = BigIntegers.asUnsignedByteArray(32, value);
        digest.update(bytes, 0, bytes.length);
    }

    /**
     * 对杂凑值 e 做 SM2 签名
     */
    public static void sign(byte[] privateKey, byte[] e, ECCSignatureBlob signature) {
        // Computes r = (e + x1) mod n and s = (1 + d)^-1 · (k − r·d) mod n, with a fresh k until
        // both are nonzero.
        BigInteger n = DOMAIN.getN();
        BigInteger d = new BigInteger(1, privateKey);
        BigInteger ev = new BigInteger(1, e);
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k;
            do {
                // k is drawn uniformly from 1 to n − 1 by rejection.
                k = new BigInteger(n.bitLength(), RANDOM);
            } while (k.signum() == 0 || k.compareTo(n) >= 0);
            BigInteger x1 = DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            r = ev.add(x1).mod(n);
            // When r is 0 or r + k equals n, setting s to zero makes the continue fall to the loop
            // condition, which repeats with a new k.
            if (r.signum() == 0 || r.add(k).equals(n)) {
                s = BigInteger.ZERO;
                continue;
            }
            // d + 1 is invertible mod n because generated keys stay at or below n − 2.
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (r.signum() == 0 || s.signum() == 0);
        // Both values are padded to 32 bytes for the blob fields.
        signature.setR(BigIntegers.asUnsignedByteArray(32, r));
        signature.setS(BigIntegers.asUnsignedByteArray(32, s));
    }

    /**
     * 用公钥验证杂凑值 e 的 SM2 签名
     */
    public static boolean verify(byte[] publicKey, byte[] e, ECCSignatureBlob signature) {
        BigInteger n = DOMAIN.getN();
        BigInteger r = new BigInteger(1, signature.getR());
        BigInteger s = new BigInteger(1, signature.getS());
        // Rejects r or s outside 1 to n − 1; then t = (r + s) mod n must be nonzero, and the
        // signature holds when (e + x1) mod n of s·G + t·Q equals r.
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint point = DOMAIN.getG().multiply(s).add(decodePoint(publicKey).multiply(t)).normalize();
        BigInteger x1 = point.getAffineXCoord().toBigInteger();
        return new BigInteger(1, e).add(x1).mod(n).equals(r);
    }

    /**
     * SM2 加密，结果按 C1(X,Y) / C3(HASH) / C2(Cipher) 放入 cipherBlob
     */
    public static void encrypt(byte[] publicKey, byte[] plainText, ECCCipherBlob cipherBlob)
            throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine();
        // The shared RANDOM supplies the ephemeral key; the output is then split as 65-byte C1,
        // C2, and 32-byte C3.
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(decodePoint(publicKey), DOMAIN), RANDOM));
        byte[] c1c2c3 = engine.processBlock(plainText, 0, plainText.length);
        // Example: a 16-byte plaintext yields 113 bytes, so C2 is 113 − 65 − 32 = 16 bytes; the
        // 0x04 prefix at index 0 is dropped from C1.
        int c2Length = c1c2c3.length - 65 - 32;
        byte[] x = new byte[32];
        byte[] y = new byte[32];
        byte[] c2 = new byte[c2Length];
        byte[] c3 = new byte[32];
        System.arraycopy(c1c2c3, 1, x, 0, 32);
        System.arraycopy(c1c2c3, 33, y, 0, 32);
        System.arraycopy(c1c2c3, 65, c2, 0, c2Length);
        System.arraycopy(c1c2c3, 65 + c2Length, c3, 0, 32);
        cipherBlob.setXCoordinate(x);
        cipherBlob.setYCoordinate(y);
        cipherBlob.setHASH(c3);
        cipherBlob.setCipher(c2);
    }

    /**
     * Reverses encrypt by rebuilding 0x04 || X || Y || C2 || C3; X, Y and HASH must each hold at
     * least 32 bytes, and a C3 mismatch throws InvalidCipherTextException.
     */
    public static byte[] decrypt(byte[] privateKey, ECCCipherBlob cipherBlob) throws InvalidCipherTextException {
        byte[] x = cipherBlob.getXCoordinate();
        byte[] y = cipherBlob.getYCoordinate();
        byte[] c2 = cipherBlob.getCipher();
        byte[] c1c2c3 = new byte[65 + c2.length + 32];
        c1c2c3[0] = 0x4;
        System.arraycopy(x, 0, c1c2c3, 1, 32);
        System.arraycopy(y, 0, c1c2c3, 33, 32);
        System.arraycopy(c2, 0, c1c2c3, 65, c2.length);
        System.arraycopy(cipherBlob.getHASH(), 0, c1c2c3, 65 + c2.length, 32);
        SM2Engine engine = new SM2Engine();
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, privateKey), DOMAIN));
        return engine.processBlock(c1c2c3, 0, c1c2c3.length);
    }

    public static ECCPublicKeyBlob toBlob(byte[] publicKey) {
        ECCPublicKeyBlob blob = new ECCPublicKeyBlob();
        blob.readFromByteArray(publicKey);
        return blob;
    }

    /**
     * Hashes the parts in order, as if they were concatenated, into a 32-byte result.
     */
    public static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * SM4-ECB，无填充，输入须为 16 字节的整数倍
     */
    public static byte[] sm4Ecb(boolean encrypt, byte[] key, byte[] data) {
        // ECB: every 16-byte block is processed on its own with the same key, and the output has
        // the input's length.
        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        // The loop covers whole blocks only, so trailing bytes past the last full block stay zero
        // in out.
        for (int i = 0; i + 16 <= data.length; i += 16) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }
}
