/*
 * Builds a spongycastle BCECPublicKey for an SM2BCPublicKey. Its point Q is paired with the shared
 * sm2p256v1 domain parameters and spec, and the algorithm name is set to "1.2.156.10197.1.301",
 * which getAlgorithm on the result returns.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * 公钥构造工具类
 */
public final class PublicKeyBuilder {

	public static BCECPublicKey buildBCECPublicKey(SM2BCPublicKey publicKey) {
		ECPublicKeyParameters params = new ECPublicKeyParameters(publicKey.getQ(),
				ECDomainParametersHelper.getECDomainParameters());
		return new BCECPublicKey("1.2.156.10197.1.301", params, ECDomainParametersHelper.getECParameterSpec(),
				BouncyCastleProvider.CONFIGURATION);
	}
}
