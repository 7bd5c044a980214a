package cn.com.ixvolio.jcee.common.impl.key.struct;

import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;

/**
 * RSA 加密密钥对保护结构：SEQUENCE { symmAlgID INTEGER, wrappedKey OCTET STRING, encryptedData OCTET STRING }
 * （wrappedKey 为 RSA 公钥加密的对称密钥，encryptedData 为对称密钥加密的 PKCS#8 私钥）
 */
public class EnvelopedRSAKeyBlob {

	private final int symmAlgID;
	private final byte[] wrappedKey;
	private final byte[] encryptedData;

	private EnvelopedRSAKeyBlob(ASN1Sequence seq) {
		symmAlgID = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue().intValue();
		wrappedKey = ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets();
		encryptedData = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
	}

	public static EnvelopedRSAKeyBlob getInstance(Object obj) {
		return new EnvelopedRSAKeyBlob(ASN1Sequence.getInstance(obj));
	}

	public byte[] getWrappedKey() {
		return wrappedKey;
	}

	public byte[] getEncryptedData() {
		return encryptedData;
	}

	public int getSymmAlgID() {
		return symmAlgID;
	}
}
