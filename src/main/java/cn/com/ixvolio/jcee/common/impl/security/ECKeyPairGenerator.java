package cn.com.ixvolio.jcee.common.impl.security;

import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;

import java.security.SecureRandom;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;

/**
 * SM2 密钥对生成
 */
public final class ECKeyPairGenerator {

	public static AsymmetricCipherKeyPair generateKeyPair() {
		org.spongycastle.crypto.generators.ECKeyPairGenerator generator =
				new org.spongycastle.crypto.generators.ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(ECDomainParametersHelper.getECDomainParameters(),
				new SecureRandom()));
		return generator.generateKeyPair();
	}
}
