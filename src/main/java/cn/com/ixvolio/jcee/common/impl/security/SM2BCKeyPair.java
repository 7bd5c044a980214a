/*
 * Holds one SM2 key pair in two forms: the library's BCECPublicKey/BCECPrivateKey and the
 * project's SM2BCPublicKey/SM2BCPrivateKey. Both constructors derive the SM2BC forms from the BCEC
 * keys, so the SM2BC getters describe the same keys as the BCEC getters. All four fields are set
 * only in the constructors.
 */
package cn.com.ixvolio.jcee.common.impl.security;

import cn.com.ixvolio.jcee.common.impl.asn1.SM2BCPrivateKey;
import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;

import java.io.IOException;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SM2BCKeyPair {
	private BCECPublicKey ecPublicKey;
	private BCECPrivateKey ecPrivateKey;
	private SM2BCPublicKey sm2BCPublicKey;
	private SM2BCPrivateKey sm2BCPrivateKey;

	public SM2BCKeyPair(AsymmetricCipherKeyPair keyPair) throws IOException {
		// Both halves must be EC parameter objects; any other type fails here with
		// ClassCastException.
		ECPublicKeyParameters pub = (ECPublicKeyParameters) keyPair.getPublic();
		ECPrivateKeyParameters pri = (ECPrivateKeyParameters) keyPair.getPrivate();
		this.ecPublicKey = new BCECPublicKey("SM2", pub, BouncyCastleProvider.CONFIGURATION);
		// The private key takes its curve spec from ECDomainParametersHelper rather than from
		// pri's own domain parameters, and it is linked to the public key just built.
		this.ecPrivateKey = new BCECPrivateKey("SM2", pri, ecPublicKey,
				ECDomainParametersHelper.getECParameterSpec(), BouncyCastleProvider.CONFIGURATION);
		this.sm2BCPrivateKey = new SM2BCPrivateKey(ecPrivateKey, ecPublicKey);
		// The SM2BC public key is built from the point Q alone.
		this.sm2BCPublicKey = new SM2BCPublicKey(ecPublicKey.getQ());
	}

	/**
	 * The two keys are used as given; the SM2BC forms are derived from them in the same way as in
	 * the first constructor.
	 */
	public SM2BCKeyPair(BCECPublicKey ecPublicKey, BCECPrivateKey ecPrivateKey) throws IOException {
		this.ecPublicKey = ecPublicKey;
		this.ecPrivateKey = ecPrivateKey;
		this.sm2BCPrivateKey = new SM2BCPrivateKey(ecPrivateKey, ecPublicKey);
		this.sm2BCPublicKey = new SM2BCPublicKey(ecPublicKey.getQ());
	}

	public SM2BCPrivateKey getSM2BCPrivateKey() {
		return sm2BCPrivateKey;
	}

	public SM2BCPublicKey getSM2BCPublicKey() {
		return sm2BCPublicKey;
	}

	public BCECPublicKey getBCECPublicKey() {
		return ecPublicKey;
	}

	public BCECPrivateKey getBCECPrivateKey() {
		return ecPrivateKey;
	}

}
