package cn.com.ixvolio.jcee.common.impl.key;

import java.security.InvalidKeyException;

import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.math.ec.ECPoint;

/**
 * SM2 公钥，编码为未压缩的点 04||X||Y
 */
public class SM2BCPublicKey implements ECPublicKey {

	private static final long serialVersionUID = 1L;

	private final ECPoint q;

	public SM2BCPublicKey(ECPoint q) {
		this.q = q.normalize();
	}

	/**
	 * @param encoded 未压缩的点，或 SubjectPublicKeyInfo
	 */
	public SM2BCPublicKey(byte[] encoded) throws InvalidKeyException {
		ECPoint point;
		try {
			point = ECDomainParametersHelper.getECCurve().decodePoint(encoded);
		} catch (RuntimeException e) {
			try {
				byte[] keyData = SubjectPublicKeyInfo.getInstance(encoded).getPublicKeyData().getBytes();
				point = ECDomainParametersHelper.getECCurve().decodePoint(keyData);
			} catch (RuntimeException ex) {
				throw new InvalidKeyException("invalid sm2 public key: " + ex.getMessage());
			}
		}
		this.q = point.normalize();
	}

	@Override
	public ECPoint getQ() {
		return q;
	}

	@Override
	public ECParameterSpec getParameters() {
		return ECDomainParametersHelper.getECParameterSpec();
	}

	@Override
	public String getAlgorithm() {
		return "SM2";
	}

	@Override
	public String getFormat() {
		return "RAW";
	}

	@Override
	public byte[] getEncoded() {
		return q.getEncoded(false);
	}
}
