package cn.com.ixvolio.jcee.common.impl.pkcs7.envelope;

import java.security.AlgorithmParameters;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSException;

/**
 * 数字信封内容加密算法（CBC 模式分组密码）的 JCA 对象
 */
public class EnvelopedDataUtil {

	/** SM4-CBC 内容加密算法 */
	public static final ASN1ObjectIdentifier SM4_CBC = new ASN1ObjectIdentifier("1.2.156.10197.1.104.2");

	/**
	 * 内容加密算法的 JCA 名称
	 */
	public static String getBaseCipherName(ASN1ObjectIdentifier oid) throws CMSException {
		if (SM4_CBC.equals(oid)) {
			return "SM4";
		}
		if (CMSAlgorithm.DES_EDE3_CBC.equals(oid)) {
			return "DESede";
		}
		if (CMSAlgorithm.AES128_CBC.equals(oid) || CMSAlgorithm.AES192_CBC.equals(oid)
				|| CMSAlgorithm.AES256_CBC.equals(oid)) {
			return "AES";
		}
		throw new CMSException("unsupported content encryption algorithm: " + oid);
	}

	public static KeyGenerator createKeyGenerator(ASN1ObjectIdentifier oid) throws CMSException {
		try {
			return KeyGenerator.getInstance(getBaseCipherName(oid));
		} catch (CMSException e) {
			throw e;
		} catch (Exception e) {
			throw new CMSException("cannot create key generator: " + e.getMessage(), e);
		}
	}

	public static Cipher createCipher(ASN1ObjectIdentifier oid) throws CMSException {
		try {
			return Cipher.getInstance(getBaseCipherName(oid) + "/CBC/PKCS5Padding");
		} catch (CMSException e) {
			throw e;
		} catch (Exception e) {
			throw new CMSException("cannot create cipher: " + e.getMessage(), e);
		}
	}

	/**
	 * 生成随机 IV 参数
	 */
	public static AlgorithmParameters generateParameters(ASN1ObjectIdentifier oid, SecretKey key, SecureRandom random)
			throws CMSException {
		try {
			String name = getBaseCipherName(oid);
			byte[] iv = new byte["DESede".equals(name) ? 8 : 16];
			random.nextBytes(iv);
			AlgorithmParameters params = AlgorithmParameters.getInstance(name);
			params.init(new IvParameterSpec(iv));
			return params;
		} catch (CMSException e) {
			throw e;
		} catch (Exception e) {
			throw new CMSException("cannot generate parameters: " + e.getMessage(), e);
		}
	}
}
