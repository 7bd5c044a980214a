/*
 * SM4 block cipher in ECB mode without padding. It buffers all input and processes it in doFinal,
 * and it accepts only the mode "ECB" in any letter case. The order of calls is getInstance, then
 * init, then update calls, then doFinal. Both init and doFinal empty the buffer.
 */
package cn.com.ixvolio.jcee.common.impl.ecc.cipher;

import cn.com.ixvolio.jcee.common.impl.InitializationFailedException;

import java.io.ByteArrayOutputStream;

import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.engines.SM4Engine;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * SM4 分组密码（ECB，无填充）
 */
public class SM4SymmetricCipher {

	private final BufferedBlockCipher cipher;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	private SM4SymmetricCipher(BufferedBlockCipher cipher) {
		this.cipher = cipher;
	}

	public static SM4SymmetricCipher getInstance(String mode) throws InitializationFailedException {
		if (!"ECB".equalsIgnoreCase(mode)) {
			throw new InitializationFailedException("unsupported sm4 mode: " + mode, null);
		}
		return new SM4SymmetricCipher(new BufferedBlockCipher(new SM4Engine()));
	}

	/**
	 * @param mode 1: 加密，其他: 解密
	 * @param key 16 字节密钥
	 */
	public void init(int mode, byte[] key) throws InitializationFailedException {
		try {
			// SM4Engine rejects keys that are not 16 bytes with IllegalArgumentException, which is
			// rethrown as InitializationFailedException. The buffer is emptied only after init
			// succeeds.
			cipher.init(mode == 1, new KeyParameter(key));
			data.reset();
		} catch (IllegalArgumentException e) {
			throw new InitializationFailedException("failed to init sm4 cipher: " + e.getMessage(), e);
		}
	}

	public void update(byte[] input) {
		data.write(input, 0, input.length);
	}

	public byte[] doFinal() throws InitializationFailedException {
		// There is no padding, so the total input length must be a multiple of 16. For example, 32
		// bytes give 32 bytes, 20 bytes make doFinal throw, and empty input gives an empty array.
		byte[] in = data.toByteArray();
		data.reset();
		try {
			// getOutputSize gives an upper bound. The result is trimmed below only when fewer
			// bytes were actually written.
			byte[] out = new byte[cipher.getOutputSize(in.length)];
			int len = cipher.processBytes(in, 0, in.length, out, 0);
			len += cipher.doFinal(out, len);
			if (len == out.length) {
				return out;
			}
			byte[] result = new byte[len];
			System.arraycopy(out, 0, result, 0, len);
			return result;
		} catch (Exception e) {
			throw new InitializationFailedException("sm4 cipher failed: " + e.getMessage(), e);
		}
	}
}
