/*
 * Builds private keys from encoded bytes or Base64 text. The plain buildPrivateKey overloads
 * decode Base64 where needed and hand the bytes to RSAPrivateKeyGenerator. The EC methods build
 * BouncyCastle EC key objects over the domain parameters from ECDomainParametersHelper.
 * buildBCECPrivateKey starts from a raw scalar. buildSparkECPrivateKey parses a DER private-key
 * structure, recovers or computes the public point, and stores both keys in a SparkECPrivateKey.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;
import cn.com.ixvolio.jcee.common.impl.key.RSAPrivateKeyGenerator;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.key.SparkECPrivateKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.util.Enumeration;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.encoders.Base64;

/**
 * <p> 私钥构造工具类 </p>
 */
public final class PrivateKeyBuilder {
	
	public static PrivateKey buildPrivateKey(String content) throws InvalidKeyException {
		return buildPrivateKey(Base64.decode(content));
	}
	
	public static PrivateKey buildPrivateKey(byte[] keyData,String verify) throws InvalidKeyException {
		return RSAPrivateKeyGenerator.buildPrivateKey(keyData, verify);
	}
	
	public static PrivateKey buildPrivateKey(byte[] keyData) throws InvalidKeyException {
		return RSAPrivateKeyGenerator.buildPrivateKey(keyData);
	}
	
	/**
	 * 构建私钥
	 * @param privateKeyBase64 私钥
	 * @return 私钥
	 * @throws InvalidKeyException 无效密钥
	 */
	public static SparkECPrivateKey buildSparkECPrivateKey(String privateKeyBase64) throws InvalidKeyException {
		byte[] keyData = Base64.decode(privateKeyBase64);
		return buildSparkECPrivateKey(keyData);
	}
	
	public static BCECPrivateKey buildBCECPrivateKey(byte[] privateKey){
    	// Signum 1 reads the bytes as an unsigned big-endian number, so {0xFF} gives 255, not -1.
    	// No range check against the curve order happens here.
    	BigInteger d = new BigInteger(1,privateKey);
    	ECPrivateKeyParameters parameters = new ECPrivateKeyParameters(d,ECDomainParametersHelper.getECDomainParameters());
    	return new BCECPrivateKey("1.2.156.10197.1.301", parameters, BouncyCastleProvider.CONFIGURATION);
	}
	
	/**
	 * Any exception during parsing or key construction becomes an InvalidKeyException that carries
	 * only the original message, without the cause. This includes failed casts on unexpected ASN.1
	 * shapes.
	 */
	public static SparkECPrivateKey buildSparkECPrivateKey(byte[] keyData) throws InvalidKeyException {
		SparkECPrivateKey sparkECPrivateKey = new SparkECPrivateKey();
		
		try{
			ASN1Sequence seq = ASN1Sequence.getInstance(keyData);
			
			// Element 2 of the outer sequence is taken as an octet string, the position of the key
			// octets in a PKCS#8 PrivateKeyInfo (version, algorithm, key). Its contents are then
			// parsed again as a sequence.
			DEROctetString derOS = (DEROctetString) DEROctetString.getInstance(seq.getObjectAt(2));

			ASN1Sequence seqNew = ASN1Sequence.getInstance(derOS.getOctets());
			Enumeration seqs = seqNew.getObjects();
			DEROctetString privateKeyOctets = null;
			SM2BCPublicKey sm2PublicKey = null;
			// Scans the inner sequence. Each octet string overwrites privateKeyOctets, so the last
			// one wins, and any tagged element whose content is a BIT STRING supplies the public
			// key bytes.
			while (seqs.hasMoreElements()) {
				Object element = seqs.nextElement();
				if (element instanceof DEROctetString)
					privateKeyOctets = (DEROctetString) element;
	
				if (element instanceof DERTaggedObject) {
					DERTaggedObject tagged = (DERTaggedObject) element;
					Base64.toBase64String(tagged.getEncoded());
					// Tagged elements with other content, such as parameters, are skipped.
					if ((!(tagged.getObject() instanceof DERNull))
							&& ((tagged.getObject() instanceof DERBitString))) {
						DERBitString bitString = DERBitString.getInstance(tagged.getObject());
						sm2PublicKey = new SM2BCPublicKey(
								bitString.getBytes());
	
					}
				}
			}
			BigInteger privateKey = null;
			// If no octet string was found, privateKey stays null and the point multiplication
			// below fails, which the catch turns into InvalidKeyException.
			if (privateKeyOctets != null)
				privateKey = new BigInteger(1, privateKeyOctets.getOctets());
			
			// 无公钥时由私钥计算 Q = d * G
			if (sm2PublicKey == null) {
				ECPoint q = ECDomainParametersHelper
						.getECPointG().multiply(privateKey);
				sm2PublicKey = new SM2BCPublicKey(q);
			}
			
			// The public and private keys use the same domain parameters from
			// ECDomainParametersHelper and the same algorithm string as buildBCECPrivateKey.
			ECPublicKeyParameters inPublicKey = new ECPublicKeyParameters(
					sm2PublicKey.getQ(),
					ECDomainParametersHelper.getECDomainParameters());
			BCECPublicKey bcPublicKey = new BCECPublicKey("1.2.156.10197.1.301", 
					inPublicKey,
					ECDomainParametersHelper.getECParameterSpec(),
					BouncyCastleProvider.CONFIGURATION);
			
			ECPrivateKeyParameters inPrivateKey = new ECPrivateKeyParameters(
					privateKey,ECDomainParametersHelper.getECDomainParameters());
			BCECPrivateKey bcPrivateKey = new BCECPrivateKey("1.2.156.10197.1.301", 
					inPrivateKey, BouncyCastleProvider.CONFIGURATION);
			
			// The container is filled only after both keys were built; if a step fails, the catch
			// throws and the object is never returned.
			sparkECPrivateKey.setECPublicKey(bcPublicKey);
			sparkECPrivateKey.setECPrivateKey(bcPrivateKey);
		}catch(Exception e){
			throw new InvalidKeyException("failed to build syan ec private key, cause: " + e.getMessage()); 
		}
		return sparkECPrivateKey;
	}
	
}
