/*
 * SM2 signature generation and verification over sm2p256v1 with SM3. The order of calls is an
 * optional initUserID, then initSign or initVerify (each empties the message buffer), then update
 * calls, then one of sign, digestSign or verify. Each of those three consumes the buffer. The user
 * ID is kept across init calls, and both keys stay set until replaced. The signature value is the
 * DER (r, s) from the asn1.ec SM2Signature class.
 */
package cn.com.ixvolio.jcee.common.impl.ecc;

import cn.com.ixvolio.jcee.common.impl.ecc.sm3.SM3Digest;
import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;

import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.math.ec.ECAlgorithms;
import org.spongycastle.math.ec.ECPoint;

/**
 * SM2 数字签名（SM3 摘要，含用户标识的 Z 值），签名值为 DER 编码的 (r, s)
 */
public class SM2Signature {

	private final SecureRandom random = new SecureRandom();
	/**
	 * Starts as SM3Digest.DEFAULT_USER_ID. It is hashed into Z for both signing and verifying, so
	 * both sides must use the same ID.
	 */
	private byte[] userId = SM3Digest.DEFAULT_USER_ID;
	private ECPrivateKey privateKey;
	private ECPublicKey publicKey;
	/**
	 * Holds the message, or for digestSign the ready digest, until a sign or verify call takes it.
	 */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public void initUserID(String identity) {
		this.userId = identity.getBytes(StandardCharsets.UTF_8);
	}

	public void initSign(ECPrivateKey privateKey) {
		this.privateKey = privateKey;
		this.data.reset();
	}

	public void initVerify(ECPublicKey publicKey) {
		this.publicKey = publicKey;
		this.data.reset();
	}

	public void initVerify(Certificate certificate) throws InvalidKeyException {
		PublicKey key = certificate.getPublicKey();
		if (!(key instanceof ECPublicKey)) {
			throw new InvalidKeyException("not an sm2 public key");
		}
		initVerify((ECPublicKey) key);
	}

	public void update(byte[] b) {
		data.write(b, 0, b.length);
	}

	/**
	 * 对 SM3(Z||M) 签名
	 * @param signerPublicKey 签名者公钥，用于计算 Z
	 */
	public byte[] sign(ECPublicKey signerPublicKey) throws SignatureException {
		// The private key interface does not provide the public point Q, so the signer's public
		// key is passed in to compute Z. e = SM3(Z||M).
		return signHash(hash(signerPublicKey.getQ()));
	}

	/**
	 * 对已计算好的摘要 e 签名（update 传入的数据即为摘要）
	 */
	public byte[] digestSign() throws SignatureException {
		// The buffered bytes are used directly as e, with no Z and no hashing. verify always
		// hashes the message with Z, so it checks only signatures made with sign.
		return signHash(takeData());
	}

	public boolean verify(byte[] signature) throws SignatureException {
		if (publicKey == null) {
			throw new SignatureException("not initialized for verification");
		}
		// Rebuilds e = SM3(Z||M) from the buffered message, with Z taken from the verification
		// key.
		BigInteger e = new BigInteger(1, hash(publicKey.getQ()));
		BigInteger n = ECDomainParametersHelper.getECDomainParameters().getN();
		BigInteger r;
		BigInteger s;
		try {
			cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2Signature rs =
					cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2Signature.getInstance(signature);
			r = rs.getR();
			s = rs.getS();
		} catch (RuntimeException ex) {
			throw new SignatureException("invalid signature encoding", ex);
		}
		// Both r and s must lie in [1, n−1]. Values outside that range mean the signature is
		// rejected without any point arithmetic.
		if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
			return false;
		}
		// t = (r + s) mod n. t = 0 is rejected because sG + tP would then not depend on the public
		// key.
		BigInteger t = r.add(s).mod(n);
		if (t.signum() == 0) {
			return false;
		}
		// (x1, y1) = sG + tP computed in one combined multiplication. The signature is valid when
		// (e + x1) mod n equals r.
		ECPoint p = ECAlgorithms.sumOfTwoMultiplies(ECDomainParametersHelper.getECPointG(), s,
				publicKey.getQ(), t).normalize();
		return e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
	}

	private byte[] hash(ECPoint q) {
		// The point is normalized so that its affine coordinates are defined before x and y are
		// read for Z.
		q = q.normalize();
		SM3Digest digest = new SM3Digest();
		digest.addId(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger(), userId);
		// Takes the buffer and empties it, so a second call without new update data hashes an
		// empty message.
		byte[] m = takeData();
		digest.update(m, 0, m.length);
		byte[] out = new byte[32];
		digest.doFinal(out, 0);
		return out;
	}

	private byte[] takeData() {
		byte[] m = data.toByteArray();
		data.reset();
		return m;
	}

	private byte[] signHash(byte[] hash) throws SignatureException {
		if (privateKey == null) {
			throw new SignatureException("not initialized for signing");
		}
		BigInteger n = ECDomainParametersHelper.getECDomainParameters().getN();
		BigInteger d = privateKey.getD();
		BigInteger e = new BigInteger(1, hash);
		BigInteger r;
		BigInteger s;
		do {
			BigInteger k;
			do {
				// Draws n.bitLength() random bits and draws again until 1 ≤ k ≤ n−1.
				k = new BigInteger(n.bitLength(), random);
			} while (k.signum() == 0 || k.compareTo(n) >= 0);
			ECPoint p = ECDomainParametersHelper.getECPointG().multiply(k).normalize();
			// r = (e + x1) mod n. r = 0, or r + k = n, makes this round unusable, so continue
			// starts again with a new k.
			r = e.add(p.getAffineXCoord().toBigInteger()).mod(n);
			if (r.signum() == 0 || r.add(k).equals(n)) {
				continue;
			}
			// s = ((1 + d)⁻¹ · (k − r·d)) mod n. k − r·d may be negative, but BigInteger.mod
			// always returns a value in [0, n). s = 0 makes the loop try a new k.
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (s.signum() != 0) {
				break;
			}
		} while (true);
		try {
			return new cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2Signature(r, s).getEncoded();
		} catch (java.io.IOException ex) {
			throw new SignatureException(ex.getMessage(), ex);
		}
	}
}
