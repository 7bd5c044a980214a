/*
 * Builds the PKCS#8 PrivateKeyInfo DER for an SM2 key pair. The private scalar and the
 * uncompressed public point go into a SEC1 ECPrivateKey under the SM2 algorithm identifier. It is
 * encoded once at construction.
 */
package cn.com.ixvolio.jcee.common.impl.asn1;

import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;

import java.io.IOException;

import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.sec.ECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

/**
 * SM2 私钥的 PKCS#8 编码：PrivateKeyInfo 内为含公钥（[1] BIT STRING）的 ECPrivateKey
 */
public class SM2BCPrivateKey {

	private final byte[] encoded;

	public SM2BCPrivateKey(BCECPrivateKey privateKey, BCECPublicKey publicKey) throws IOException {
		// 256 is the order bit length, so d is written as a 32-byte octet string. The public point
		// is 0x04||X||Y. The parameters are null because the curve is named in the outer
		// AlgorithmIdentifier.
		ECPrivateKey ecPrivateKey = new ECPrivateKey(256, privateKey.getD(),
				new DERBitString(publicKey.getQ().getEncoded(false)), null);
		// getEncoded returns this same array on every call.
		this.encoded = new PrivateKeyInfo(SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, ecPrivateKey).getEncoded();
	}

	public byte[] getEncoded() {
		return encoded;
	}
}
