/*
 * Creates a fresh content-encryption key for a CMS enveloped structure and holds a cipher
 * initialised with it. All setup happens in the constructor. EnvelopedDataUtil supplies the key
 * generator, cipher and parameters for the given OID, and the resulting parameters are recorded in
 * the algorithm identifier. Afterwards getOutputStream encrypts through that one cipher, and
 * getKey returns the same key and identifier as a GenericKey for key wrapping.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs7.envelope;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cms.CMSException;
import org.spongycastle.jcajce.io.CipherOutputStream;
import org.spongycastle.jcajce.util.AlgorithmParametersUtils;
import org.spongycastle.operator.GenericKey;
import org.spongycastle.operator.OutputEncryptor;
import org.spongycastle.operator.jcajce.JceGenericKey;

public class SparkCMSOutputEncryptor implements OutputEncryptor {

	private AlgorithmIdentifier algorithmIdentifier;
	private SecretKey encKey = null;
	private Cipher cipher = null;

	public SparkCMSOutputEncryptor(ASN1ObjectIdentifier encryptionOID, int keySize, SecureRandom random) throws CMSException {
		KeyGenerator keyGen = EnvelopedDataUtil.createKeyGenerator(encryptionOID);
		if (random == null) {
			random = new SecureRandom();
		}
		// A negative keySize lets the generator use its default length. For example, -1 calls
		// init(random), while 128 calls init(128, random).
		if (keySize < 0)
			keyGen.init(random);
		else {
			keyGen.init(keySize, random);
		}
		this.cipher = EnvelopedDataUtil.createCipher(encryptionOID);
		this.encKey = keyGen.generateKey();

		AlgorithmParameters params = EnvelopedDataUtil.generateParameters(encryptionOID, this.encKey, random);
		try {
			this.cipher.init(Cipher.ENCRYPT_MODE, this.encKey, params, random);
		} catch (GeneralSecurityException e) {
			throw new CMSException("unable to initialize cipher:" + e.getMessage());
		}
		// When EnvelopedDataUtil supplies no parameters, the ones the cipher produced during init
		// are used. If there are still none, the identifier is encoded with DER NULL.
		if (params == null) {
			params = cipher.getParameters();
		}
		try {
			this.algorithmIdentifier = (null == params) ? new AlgorithmIdentifier(encryptionOID, DERNull.INSTANCE)
					: new AlgorithmIdentifier(encryptionOID, AlgorithmParametersUtils.extractParameters(params));
		} catch (IOException e) {
			throw new CMSException(e.getMessage());
		}
	}

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithmIdentifier;
	}

	@Override
	public OutputStream getOutputStream(OutputStream out) {
		// Every returned stream wraps the same Cipher instance that the constructor initialised.
		return new CipherOutputStream(out, this.cipher);
	}

	@Override
	public GenericKey getKey() {
		return new JceGenericKey(this.algorithmIdentifier, this.encKey);
	}

}
