package cn.com.ixvolio.jcee.common.impl.pkcs7.envelope;

import java.security.AlgorithmParameters;
import java.util.Map;

import javax.crypto.Cipher;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.jcajce.util.JcaJceHelper;
import org.spongycastle.operator.OperatorCreationException;

/**
 * 非对称密钥封装所用的 JCA 对象
 */
class OperatorHelper {

	private final JcaJceHelper helper;

	OperatorHelper(JcaJceHelper helper) {
		this.helper = helper;
	}

	/**
	 * @param extraMappings 算法 OID 到 JCA 名称的附加映射
	 */
	Cipher createAsymmetricWrapper(ASN1ObjectIdentifier algorithm, Map extraMappings) throws OperatorCreationException {
		try {
			String name = (String) extraMappings.get(algorithm);
			if (name == null && PKCSObjectIdentifiers.rsaEncryption.equals(algorithm)) {
				name = "RSA/ECB/PKCS1Padding";
			}
			return helper.createCipher(name != null ? name : algorithm.getId());
		} catch (Exception e) {
			throw new OperatorCreationException("cannot create cipher: " + e.getMessage(), e);
		}
	}

	/**
	 * @return 算法标识中的参数，无参数时为 null
	 */
	AlgorithmParameters createAlgorithmParameters(AlgorithmIdentifier algorithm) throws OperatorCreationException {
		ASN1Encodable params = algorithm.getParameters();
		if (params == null || DERNull.INSTANCE.equals(params)) {
			return null;
		}
		try {
			AlgorithmParameters parameters = helper.createAlgorithmParameters(algorithm.getAlgorithm().getId());
			parameters.init(params.toASN1Primitive().getEncoded());
			return parameters;
		} catch (Exception e) {
			throw new OperatorCreationException("cannot create algorithm parameters: " + e.getMessage(), e);
		}
	}
}
