/*
 * Protects private-key bytes with a password using PKCS#5 PBES2 and returns the DER of an
 * EncryptedPrivateKeyInfo. encrypt makes a fresh random salt and IV and records them, together
 * with the iteration count, in the PBES2 parameters. decrypt reads those three values back, and
 * both directions share process for key derivation and AES-CBC. Any failure comes out as
 * JCEEException.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import cn.com.ixvolio.jcee.exception.JCEEException;

import java.security.InvalidKeyException;
import java.security.SecureRandom;

import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.spongycastle.asn1.pkcs.EncryptionScheme;
import org.spongycastle.asn1.pkcs.KeyDerivationFunc;
import org.spongycastle.asn1.pkcs.PBES2Parameters;
import org.spongycastle.asn1.pkcs.PBKDF2Params;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.crypto.PBEParametersGenerator;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * PKCS#5 PBES2 口令加密（PBKDF2-HmacSHA1 + AES-256-CBC），输出 EncryptedPrivateKeyInfo 的 DER 编码
 */
public class PKCS5PBES2 {

	private static final int ITERATIONS = 2048;
	private static final int KEY_BITS = 256;

	public byte[] encrypt(byte[] data, char[] password) throws JCEEException, InvalidKeyException {
		try {
			SecureRandom random = new SecureRandom();
			// A new 16-byte salt and 16-byte IV on each call mean that encrypting the same key and
			// password twice gives different output.
			byte[] salt = new byte[16];
			byte[] iv = new byte[16];
			random.nextBytes(salt);
			random.nextBytes(iv);
			byte[] encrypted = process(true, data, password, salt, ITERATIONS, iv);
			// PBKDF2Params leaves out the key length and the PRF, so the default HMAC-SHA1 is
			// implied. The AES-256-CBC scheme carries the IV as its OCTET STRING parameter.
			PBES2Parameters params = new PBES2Parameters(
					new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, ITERATIONS)),
					new EncryptionScheme(NISTObjectIdentifiers.id_aes256_CBC, new DEROctetString(iv)));
			return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, params),
					encrypted).getEncoded();
		} catch (Exception e) {
			throw new JCEEException("pbes2 encryption failed: " + e.getMessage(), e);
		}
	}

	public byte[] decrypt(byte[] data, char[] password) throws JCEEException {
		try {
			// Only the salt, iteration count and IV come from the structure. The cipher, the
			// 256-bit key size and the PRF are fixed by process, and the OIDs are not compared.
			EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(data);
			PBES2Parameters params = PBES2Parameters.getInstance(info.getEncryptionAlgorithm().getParameters());
			PBKDF2Params kdf = PBKDF2Params.getInstance(params.getKeyDerivationFunc().getParameters());
			byte[] iv = DEROctetString.getInstance(params.getEncryptionScheme().getParameters()).getOctets();
			// A wrong password most often makes the padding check in doFinal throw, and that is
			// wrapped as JCEEException.
			return process(false, info.getEncryptedData(), password, kdf.getSalt(),
					kdf.getIterationCount().intValue(), iv);
		} catch (Exception e) {
			throw new JCEEException("pbes2 decryption failed: " + e.getMessage(), e);
		}
	}

	private static byte[] process(boolean forEncryption, byte[] data, char[] password, byte[] salt,
								  int iterations, byte[] iv) throws Exception {
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
		// The password chars are turned into UTF-8 bytes before PBKDF2 derives a 256-bit AES key
		// from them.
		generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password), salt, iterations);
		KeyParameter key = (KeyParameter) generator.generateDerivedParameters(KEY_BITS);
		// PaddedBufferedBlockCipher uses PKCS7 padding by default. A 32-byte input encrypts to 48
		// bytes, and a 16-byte input to 32 bytes.
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
		cipher.init(forEncryption, new ParametersWithIV(key, iv));
		// getOutputSize is an upper bound. On decryption the padding is removed, so len is
		// smaller: 48 bytes in gives 32 out, and the copy below trims the array.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data, 0, data.length, out, 0);
		len += cipher.doFinal(out, len);
		byte[] result = new byte[len];
		System.arraycopy(out, 0, result, 0, len);
		return result;
	}
}
