package cn.com.ixvolio.jcee.common.impl.key;

import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

/**
 * SM2 密钥对（私钥及其公钥）
 */
public class SparkECPrivateKey {

	private BCECPublicKey ecPublicKey;
	private BCECPrivateKey ecPrivateKey;

	public BCECPublicKey getECPublicKey() {
		return ecPublicKey;
	}

	public void setECPublicKey(BCECPublicKey ecPublicKey) {
		this.ecPublicKey = ecPublicKey;
	}

	public BCECPrivateKey getECPrivateKey() {
		return ecPrivateKey;
	}

	public void setECPrivateKey(BCECPrivateKey ecPrivateKey) {
		this.ecPrivateKey = ecPrivateKey;
	}
}
