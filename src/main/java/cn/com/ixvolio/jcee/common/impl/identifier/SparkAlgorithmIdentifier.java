/*
 * Holds the SM2 algorithm identifiers and a fixed table from signature-algorithm OIDs to names.
 * The table is filled once when the class loads, and after that it is only read, by hasAlgorithm
 * and getAlgorithmName.
 */
package cn.com.ixvolio.jcee.common.impl.identifier;

import java.util.HashMap;
import java.util.Map;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 算法标识
 */
public class SparkAlgorithmIdentifier {

	/** SM2 公钥算法：id-ecPublicKey，参数为 sm2p256v1 曲线 */
	public static final AlgorithmIdentifier SM2_PUBLIC_KEY_ALGORITHM = new AlgorithmIdentifier(
			new ASN1ObjectIdentifier("1.2.840.10045.2.1"), new ASN1ObjectIdentifier("1.2.156.10197.1.301"));

	/** SM3withSM2 签名算法 */
	public static final AlgorithmIdentifier SM3_WITH_SM2_ENCRYPTION_ALGORITHM = new AlgorithmIdentifier(
			new ASN1ObjectIdentifier("1.2.156.10197.1.501"));

	/** 算法 OID 与名称 */
	private static final Map<String, String> NAMES = new HashMap<String, String>();

	static {
		// The SM3-with-SM2 OID maps to "ECDSASM2withSM3". hasAlgorithm therefore accepts that name
		// and not other spellings such as "SM3withSM2".
		NAMES.put("1.2.156.10197.1.501", "ECDSASM2withSM3");
		NAMES.put("1.2.840.113549.1.1.5", "SHA1withRSA");
		NAMES.put("1.2.840.113549.1.1.11", "SHA256withRSA");
		NAMES.put("1.2.840.113549.1.1.12", "SHA384withRSA");
		NAMES.put("1.2.840.113549.1.1.13", "SHA512withRSA");
		NAMES.put("1.2.840.10040.4.3", "SHA1withDSA");
	}

	/**
	 * 是否支持该签名算法（名称或 OID，不区分大小写）
	 */
	public static boolean hasAlgorithm(String algorithm) {
		if (algorithm == null) {
			return false;
		}
		// An OID must match exactly. A name matches in any letter case, so "sha256withrsa" returns
		// true and "SM2" returns false.
		if (NAMES.containsKey(algorithm)) {
			return true;
		}
		for (String name : NAMES.values()) {
			if (name.equalsIgnoreCase(algorithm)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 由签名算法 OID 取算法名称，未知时返回 null
	 */
	public static String getAlgorithmName(String oid) {
		// Only an exact OID string works here, and a name given as the key returns null.
		return NAMES.get(oid);
	}
}
