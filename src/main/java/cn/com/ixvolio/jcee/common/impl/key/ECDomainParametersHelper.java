/*
 * Loads the sm2p256v1 parameters once, when the class is initialized, and hands out shared
 * objects. DOMAIN is used by the low-level engine and key-parameter classes. SPEC is used by the
 * JCE-style key objects such as BCECPublicKey. The curve and G are read from the same loaded
 * parameters, so every caller works on the same curve.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import org.spongycastle.asn1.gm.GMNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;

/**
 * SM2 推荐曲线 sm2p256v1 的域参数
 */
public final class ECDomainParametersHelper {

	private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");

	private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(),
			SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());

	private static final ECParameterSpec SPEC = new ECParameterSpec(SM2_CURVE.getCurve(),
			SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());

	public static ECDomainParameters getECDomainParameters() {
		return DOMAIN;
	}

	public static ECParameterSpec getECParameterSpec() {
		return SPEC;
	}

	public static ECCurve getECCurve() {
		return SM2_CURVE.getCurve();
	}

	public static ECPoint getECPointG() {
		return SM2_CURVE.getG();
	}
}
