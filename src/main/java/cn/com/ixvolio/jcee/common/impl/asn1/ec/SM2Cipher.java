/*
 * ASN.1 model of an SM2 ciphertext with its four fields in fixed order: x, y, hash, ciphertext.
 * Instances come from raw values through the public constructor or from a parsed sequence through
 * getInstance. toASN1Primitive writes the fields back in the same order, so the inherited
 * getEncoded gives DER.
 */
package cn.com.ixvolio.jcee.common.impl.asn1.ec;

import java.math.BigInteger;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;

/**
 * GM/T 0009 SM2 密文 SEQUENCE { XCoordinate INTEGER, YCoordinate INTEGER, HASH OCTET STRING, CipherText OCTET STRING }
 */
public class SM2Cipher extends ASN1Object {

	private final ASN1Integer xCoordinate;
	private final ASN1Integer yCoordinate;
	private final ASN1OctetString hash;
	private final ASN1OctetString cipherText;

	public SM2Cipher(BigInteger x, BigInteger y, byte[] hash, byte[] cipherText) {
		// ASN1Integer stores the signed minimal form. A coordinate with its top bit set gains a
		// leading 0x00, and leading zero bytes are dropped.
		this.xCoordinate = new ASN1Integer(x);
		this.yCoordinate = new ASN1Integer(y);
		this.hash = new DEROctetString(hash);
		this.cipherText = new DEROctetString(cipherText);
	}

	/**
	 * Fields are read by position 0 to 3, and any elements after the fourth are ignored. A
	 * sequence with fewer than four elements, or with wrong types at a position, throws a runtime
	 * exception.
	 */
	private SM2Cipher(ASN1Sequence seq) {
		this.xCoordinate = ASN1Integer.getInstance(seq.getObjectAt(0));
		this.yCoordinate = ASN1Integer.getInstance(seq.getObjectAt(1));
		this.hash = ASN1OctetString.getInstance(seq.getObjectAt(2));
		this.cipherText = ASN1OctetString.getInstance(seq.getObjectAt(3));
	}

	public static SM2Cipher getInstance(Object obj) {
		if (obj instanceof SM2Cipher) {
			return (SM2Cipher) obj;
		}
		// null gives null. A DER byte array or an ASN.1 sequence is parsed through
		// ASN1Sequence.getInstance, which throws on input it cannot read.
		return obj == null ? null : new SM2Cipher(ASN1Sequence.getInstance(obj));
	}

	public ASN1Integer getXCoordinate() {
		return xCoordinate;
	}

	public ASN1Integer getYCoordinate() {
		return yCoordinate;
	}

	public ASN1OctetString getHash() {
		return hash;
	}

	public ASN1OctetString getCipherText() {
		return cipherText;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(xCoordinate);
		v.add(yCoordinate);
		v.add(hash);
		v.add(cipherText);
		return new DERSequence(v);
	}
}
