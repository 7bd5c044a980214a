package cn.com.ixvolio.jcee.common.impl.key.struct;

import cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2Cipher;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;

/**
 * SM2 加密密钥对保护结构，两种编码：
 * <ul>
 * <li>GM/T 0009 SM2EnvelopedKey: SEQUENCE { symAlgID AlgorithmIdentifier, symEncryptedKey SM2Cipher,
 * sm2PublicKey BIT STRING, sm2EncryptedPrivateKey BIT STRING }</li>
 * <li>GM/T 0016 ENVELOPEDKEYBLOB（小端）: Version, ulSymmAlgID, ulBits, cbEncryptedPriKey[64],
 * PubKey{BitLen, X[64], Y[64]}, ECCCipherBlob{X[64], Y[64], HASH[32], CipherLen, Cipher}</li>
 * </ul>
 */
public class EnvelopedSM2KeyBlob {

	/** SGD_SM4_ECB */
	private static final int SGD_SM4_ECB = 0x401;
	private static final ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");

	private int symmAlgID;
	private SM2Cipher wrappedKey;
	private SM2BCPublicKey publicKey;
	private byte[] encryptedPrivateKey;

	public static EnvelopedSM2KeyBlob getInstance(Object obj) throws InvalidKeyException {
		EnvelopedSM2KeyBlob blob = new EnvelopedSM2KeyBlob();
		if (obj instanceof byte[]) {
			blob.readBlob((byte[]) obj);
		} else {
			blob.readSequence(ASN1Sequence.getInstance(obj));
		}
		return blob;
	}

	private void readSequence(ASN1Sequence seq) throws InvalidKeyException {
		AlgorithmIdentifier symAlg = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
		// SM4 OID (1.2.156.10197.1.104) gives SGD_SM4_ECB; other algorithms keep id 0
		symmAlgID = symAlg.getAlgorithm().on(SM4) || symAlg.getAlgorithm().equals(SM4) ? SGD_SM4_ECB : 0;
		wrappedKey = SM2Cipher.getInstance(seq.getObjectAt(1));
		publicKey = new SM2BCPublicKey(DERBitString.getInstance(seq.getObjectAt(2)).getBytes());
		encryptedPrivateKey = DERBitString.getInstance(seq.getObjectAt(3)).getBytes();
	}

	private void readBlob(byte[] data) throws InvalidKeyException {
		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		buf.getInt(); // Version
		symmAlgID = buf.getInt();
		buf.getInt(); // ulBits
		encryptedPrivateKey = take(buf, 64);
		buf.getInt(); // BitLen
		byte[] x = take(buf, 64);
		byte[] y = take(buf, 64);
		byte[] point = new byte[65];
		point[0] = 0x04;
		System.arraycopy(x, 32, point, 1, 32);
		System.arraycopy(y, 32, point, 33, 32);
		publicKey = new SM2BCPublicKey(point);
		BigInteger cx = new BigInteger(1, take(buf, 64));
		BigInteger cy = new BigInteger(1, take(buf, 64));
		byte[] hash = take(buf, 32);
		byte[] cipher = take(buf, buf.getInt());
		wrappedKey = new SM2Cipher(cx, cy, hash, cipher);
	}

	private static byte[] take(ByteBuffer buf, int len) {
		byte[] b = new byte[len];
		buf.get(b);
		return b;
	}

	/**
	 * @return SM2 加密的对称密钥
	 */
	public SM2Cipher getWrappedKey() {
		return wrappedKey;
	}

	/**
	 * @return 对称密钥加密的私钥
	 */
	public byte[] getEncryptedPrivateKey() {
		return encryptedPrivateKey;
	}

	public int getSymmAlgID() {
		return symmAlgID;
	}

	public SM2BCPublicKey getECPublicKey() {
		return publicKey;
	}
}
