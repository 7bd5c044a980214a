/*
 * SM3 digest with a helper that computes the SM2 signer value Z and feeds it in first. Callers
 * call addId before any message bytes, so the digest covers SM3(Z||M).
 */
package cn.com.ixvolio.jcee.common.impl.ecc.sm3;

import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;

import java.math.BigInteger;

import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.BigIntegers;

/**
 * SM3 摘要；addId 先写入签名者的 Z 值 SM3(ENTL||ID||a||b||xG||yG||xA||yA)
 */
public class SM3Digest extends org.spongycastle.crypto.digests.SM3Digest {

	/** 默认用户标识 */
	public static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

	/**
	 * Uses the default 16-byte user ID.
	 */
	public void addId(BigInteger x, BigInteger y) {
		addId(x, y, DEFAULT_USER_ID);
	}

	public void addId(BigInteger x, BigInteger y, byte[] userId) {
		// Z goes into this digest right away, so any update made before addId would come before Z
		// and change the result.
		byte[] z = getZ(x, y, userId);
		update(z, 0, z.length);
	}

	/**
	 * 计算 Z 值
	 */
	public static byte[] getZ(BigInteger x, BigInteger y, byte[] userId) {
		org.spongycastle.crypto.digests.SM3Digest d = new org.spongycastle.crypto.digests.SM3Digest();
		// ENTL is the ID length in bits, written as two big-endian bytes. The default 16-byte ID
		// gives 128, written as 0x00 0x80.
		int entl = userId.length * 8;
		d.update((byte) (entl >> 8));
		d.update((byte) entl);
		d.update(userId, 0, userId.length);
		ECPoint g = ECDomainParametersHelper.getECPointG();
		BigInteger[] values = {ECDomainParametersHelper.getECCurve().getA().toBigInteger(),
				ECDomainParametersHelper.getECCurve().getB().toBigInteger(),
				g.getAffineXCoord().toBigInteger(), g.getAffineYCoord().toBigInteger(), x, y};
		for (BigInteger v : values) {
			// Each of a, b, xG, yG, xA and yA is written as a fixed 32-byte unsigned value,
			// left-padded with zeros, for 192 bytes after the ID.
			byte[] b = BigIntegers.asUnsignedByteArray(32, v);
			d.update(b, 0, b.length);
		}
		byte[] z = new byte[32];
		d.doFinal(z, 0);
		return z;
	}
}
