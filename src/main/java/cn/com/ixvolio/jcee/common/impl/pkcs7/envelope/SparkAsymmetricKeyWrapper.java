/*
 * Wraps a CMS content-encryption key under a recipient public key, using RSA or SM2 depending on
 * the key's algorithm name. The public-key constructor fixes the algorithm identifier reported to
 * the CMS layer and stores the key. That is rsaEncryption for "RSA" and a fixed OID for anything
 * else. generateWrappedKey repeats the same name test, so the chosen path always matches the
 * advertised identifier. It sends RSA keys through a JCE Cipher built by OperatorHelper and other
 * keys through SparkCipher's SM2 engine. Both paths get the key material from getJceKey, and the
 * cipher exceptions they catch are rethrown as OperatorException.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs7.envelope;

import cn.com.ixvolio.jcee.cm.crypto.CipherException;
import cn.com.ixvolio.jcee.common.impl.SparkCipher;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.jcajce.util.DefaultJcaJceHelper;
import org.spongycastle.operator.AsymmetricKeyWrapper;
import org.spongycastle.operator.GenericKey;
import org.spongycastle.operator.OperatorException;

public class SparkAsymmetricKeyWrapper extends AsymmetricKeyWrapper {

	/**
	 * Source of randomness passed to both RSA Cipher.init calls, including the fallback
	 * encryption.
	 */
	private SecureRandom random;
	private OperatorHelper helper;
	/**
	 * Passed with the OID to helper.createAsymmetricWrapper; it starts empty and this class adds
	 * no entries.
	 */
	private Map extraMappings;
	private PublicKey publicKey;

	/**
	 * Uses only the certificate's public key; the rest of the certificate is not kept.
	 */
	public SparkAsymmetricKeyWrapper(X509Certificate wrappingKey) {
		this(wrappingKey.getPublicKey());
	}

	public SparkAsymmetricKeyWrapper(PublicKey wrappingKey) {
		// The test is an exact, case-sensitive match on "RSA". Any other name, such as "EC" or
		// "SM2", gets the fixed OID, and both identifiers carry null parameters.
		super(wrappingKey.getAlgorithm().equals("RSA") ? new AlgorithmIdentifier(new ASN1ObjectIdentifier(
				PKCSObjectIdentifiers.rsaEncryption.getId()), null) : new AlgorithmIdentifier(
				new ASN1ObjectIdentifier("1.2.156.10197.1.301.3"), null));
		this.helper = new OperatorHelper(new DefaultJcaJceHelper());

		this.extraMappings = new HashMap();

		this.publicKey = wrappingKey;
	}

	/**
	 * Sets only the algorithm identifier; helper, extraMappings and publicKey are left unassigned
	 * by this constructor.
	 */
	protected SparkAsymmetricKeyWrapper(AlgorithmIdentifier encryptionAlgorithmIdentifier) {
		super(encryptionAlgorithmIdentifier);
	}

	@Override
	public byte[] generateWrappedKey(GenericKey dataEncryptionKey) throws OperatorException {
		return publicKey.getAlgorithm().equals("RSA") ? rsaGenerateWrappedKey(dataEncryptionKey)
				: sm2GenerateWrappedKey(dataEncryptionKey);
	}

	/**
	 * Encrypts the encoded data key as plaintext with SM2 under the recipient key via update
	 * followed by a no-argument doFinal. Each checked exception is mapped to the same
	 * OperatorException message.
	 */
	private byte[] sm2GenerateWrappedKey(GenericKey dataEncryptionKey) throws OperatorException {
		try {
			final SparkCipher sparkCipher = SparkCipher.getInstance("SM2");
			sparkCipher.init(Cipher.ENCRYPT_MODE, publicKey);
			sparkCipher.update(getJceKey(dataEncryptionKey).getEncoded());
			return sparkCipher.doFinal();
		} catch (NoSuchAlgorithmException e) {
			throw new OperatorException("unable to encrypt contents key", e);
		} catch (NoSuchPaddingException e) {
			throw new OperatorException("unable to encrypt contents key", e);
		} catch (InvalidKeyException e) {
			throw new OperatorException("unable to encrypt contents key", e);
		} catch (IllegalBlockSizeException e) {
			throw new OperatorException("unable to encrypt contents key", e);
		} catch (CipherException e) {
			throw new OperatorException("unable to encrypt contents key", e);
		}
	}

	private byte[] rsaGenerateWrappedKey(GenericKey dataEncryptionKey) throws OperatorException {
		// The cipher is chosen from the identifier's OID, which the public-key constructor set to
		// rsaEncryption on this path.
		Cipher keyEncryptionCipher = helper.createAsymmetricWrapper(getAlgorithmIdentifier().getAlgorithm(),
				extraMappings);

		// Whether parameters come back decides which init overload is used below.
		AlgorithmParameters algParams = helper.createAlgorithmParameters(getAlgorithmIdentifier());

		byte[] encryptedKeyBytes;
		try {
			if (algParams != null) {
				keyEncryptionCipher.init(Cipher.WRAP_MODE, this.publicKey, algParams, this.random);
			} else {
				keyEncryptionCipher.init(Cipher.WRAP_MODE, this.publicKey, this.random);
			}
			// Any wrap failure caught below sets the result to null instead of throwing, so the
			// plain-encryption fallback gets a chance.
			encryptedKeyBytes = keyEncryptionCipher.wrap(getJceKey(dataEncryptionKey));
		} catch (GeneralSecurityException e) {
			encryptedKeyBytes = null;
		} catch (IllegalStateException e) {
			encryptedKeyBytes = null;
		} catch (UnsupportedOperationException e) {
			encryptedKeyBytes = null;
		} catch (ProviderException e) {
			encryptedKeyBytes = null;
		}
		// Fall back to plain encryption when the provider cannot wrap the key
		if (encryptedKeyBytes == null) {
			try {
				// Re-initialises the same cipher in ENCRYPT_MODE without algParams and encrypts
				// the raw encoded key bytes. InvalidKeyException is a GeneralSecurityException, so
				// both catches give the same message.
				keyEncryptionCipher.init(Cipher.ENCRYPT_MODE, this.publicKey, this.random);
				return keyEncryptionCipher.doFinal(getJceKey(dataEncryptionKey).getEncoded());
			} catch (InvalidKeyException e) {
				throw new OperatorException("unable to encrypt contents key", e);
			} catch (GeneralSecurityException e) {
				throw new OperatorException("unable to encrypt contents key", e);
			}
		}
		return encryptedKeyBytes;
	}

	/**
	 * Returns a Key object as is. Raw bytes are wrapped in a SecretKeySpec labelled "ENC", which
	 * only getEncoded and wrap read. Any other representation throws an unchecked
	 * IllegalArgumentException, which callers do not turn into OperatorException.
	 */
	private Key getJceKey(GenericKey key) {
		if ((key.getRepresentation() instanceof Key)) {
			return (Key) key.getRepresentation();
		}
		if ((key.getRepresentation() instanceof byte[])) {
			return new SecretKeySpec((byte[]) key.getRepresentation(), "ENC");
		}
		throw new IllegalArgumentException("unknown generic key type");
	}
}
