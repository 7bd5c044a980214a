/*
 * Encrypts text with Triple DES (DESede) in CBC mode without cipher padding, and returns the
 * ciphertext as Base64. The code pads the plaintext with trailing spaces to a multiple of 8 bytes
 * before encrypting. A key must be given through setKey before encrypt is called. The
 * initialisation vector is a fixed value shared by every instance.
 */
package cn.com.ixvolio.jcee.cm.crypto;

import cn.com.ixvolio.jcee.codec.Base64Codec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesCipher {
	/**
	 * 秘钥默认算法
	 */
	private final String algorithm = "DESede";
	/**
	 * 初始向量
	 */
	private final IvParameterSpec iv = new IvParameterSpec("17685F2F".getBytes());
	/**
	 * 秘钥
	 */
	private SecretKey key = null;

	/**
	 * 构造函数
	 * @throws CipherException
	 */
	public TripleDesCipher() throws CipherException {
		this.initialize();
	}

	private void initialize() {

	}

	/**
	 * 设置密钥
	 * @throws CipherException
	 */
	public void setKey(byte[] key) throws CipherException {
		try {
			// The raw bytes are wrapped as a DESede key spec. A null or empty array fails here and
			// is rethrown as CipherException; other length problems show up later, when encrypt
			// initialises the cipher.
			this.key = new SecretKeySpec(key, this.algorithm);
		} catch (Exception e) {
			throw new CipherException("初始化Key失败", e);
		}
	}

	/**
	 * 加密，明文以空格补齐到8字节的整数倍
	 * @throws CipherException
	 */
	public String encrypt(String data) throws CipherException {
		try {
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);
			byte[] encodedBytes = data.getBytes();
			// NoPadding accepts only whole 8-byte blocks, so count is the number of bytes still
			// missing. For example, 13 bytes gives 8 - 5 = 3 spaces and 16 bytes in total. A
			// length that is already a multiple of 8 gives count 8, which the check below turns
			// into no padding.
			int count = 8 - encodedBytes.length % 8;
			StringBuffer sb = new StringBuffer(data);
			if (count != 8) {
				for (int i = 0; i < count; i++) {
					sb.append(" ");
				}
			}
			// The padded string is turned into bytes with the same default charset as the length
			// check above, so the byte count matches the padding just computed.
			byte[] encrypted = cipher.doFinal(sb.toString().getBytes());
			return Base64Codec.encode(encrypted);
		} catch (Exception e) {
			throw new CipherException("加密失败", e);
		}
	}

}
