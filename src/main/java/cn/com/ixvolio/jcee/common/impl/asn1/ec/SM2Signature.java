/*
 * ASN.1 model of an SM2 signature value as a DER SEQUENCE of two INTEGERs, r then s. It can be
 * built from BigIntegers, from unsigned big-endian byte arrays, or parsed from DER.
 */
package cn.com.ixvolio.jcee.common.impl.asn1.ec;

import java.math.BigInteger;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERSequence;

/**
 * SM2 签名值 SEQUENCE { r INTEGER, s INTEGER }
 */
public class SM2Signature extends ASN1Object {

	private final ASN1Integer r;
	private final ASN1Integer s;

	public SM2Signature(BigInteger r, BigInteger s) {
		this.r = new ASN1Integer(r);
		this.s = new ASN1Integer(s);
	}

	/**
	 * @param r 无符号大端整数
	 * @param s 无符号大端整数
	 */
	public SM2Signature(byte[] r, byte[] s) {
		// The sign byte 1 makes leading bytes such as 0x80 read as positive. The array {0x80}
		// gives 128, not −128.
		this(new BigInteger(1, r), new BigInteger(1, s));
	}

	public static SM2Signature getInstance(byte[] encoded) {
		// Takes r and s from elements 0 and 1 and ignores any extra elements. A malformed encoding
		// throws a runtime exception, which the ecc SM2Signature turns into SignatureException.
		ASN1Sequence seq = ASN1Sequence.getInstance(encoded);
		return new SM2Signature(ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(),
				ASN1Integer.getInstance(seq.getObjectAt(1)).getValue());
	}

	public BigInteger getR() {
		return r.getValue();
	}

	public BigInteger getS() {
		return s.getValue();
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(r);
		v.add(s);
		return new DERSequence(v);
	}
}
