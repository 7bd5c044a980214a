/*
 * Shared buffering for block codecs. Subclasses write output into a growable byte buffer through
 * encodeBlock and decodeBlock. encode and decode call the block method once over the whole array,
 * then again with a length of -1, and copy the written bytes out. Both start with reset, so
 * buffer, positions, line position, modulus and eof are cleared before each call. The read
 * position advances as bytes are copied out.
 */
package cn.com.ixvolio.jcee.codec;

public abstract class BaseNCodec {
	protected final byte pad = 61;
	private final int unitChars;
	private final int unitBytes;
	protected final int chunkSize;
	private final int chunkSeparatorLength;
	protected byte[] buffer;
	protected int currentLinePos;
	protected int modulus;
	protected boolean eof;
	protected int writePos;
	private int readPos;

	/**
	 * Bytes written but not yet read; 0 when no buffer exists.
	 */
	int available() {
		return this.buffer != null ? this.writePos - this.readPos : 0;
	}

	/**
	 * The first call allocates the default 8192 bytes and sets both positions to 0. Later calls
	 * double the length and copy the contents, keeping the positions.
	 */
	private void ensureBuffer() {
		if (this.buffer == null) {
			this.buffer = new byte[this.getDefaultBufferSize()];
			this.writePos = 0;
			this.readPos = 0;
		} else {
			byte[] b = new byte[this.buffer.length * 2];
			System.arraycopy(this.buffer, 0, b, 0, this.buffer.length);
			this.buffer = b;
		}

	}

	protected void ensureCapacity(int minCapacity) {
		// Grows only when the write position plus the requested room exceeds the current length.
		if (this.buffer == null || this.buffer.length < this.writePos + minCapacity) {
			this.ensureBuffer();
		}

	}

	/**
	 * Copies at most bAvail bytes. Once everything written has been read, the buffer is dropped,
	 * so the next write allocates a fresh one with positions back at 0. With no buffer the result
	 * is -1 after eof and 0 otherwise.
	 */
	int read(byte[] b, int bPos, int bAvail) {
		if (this.buffer != null) {
			int len = Math.min(this.available(), bAvail);
			System.arraycopy(this.buffer, this.readPos, b, bPos, len);
			this.readPos += len;
			if (this.readPos >= this.writePos) {
				this.buffer = null;
			}

			return len;
		} else {
			return this.eof ? -1 : 0;
		}
	}

	private void reset() {
		this.buffer = null;
		this.writePos = 0;
		this.readPos = 0;
		this.currentLinePos = 0;
		this.modulus = 0;
		this.eof = false;
	}

	public byte[] encodeString(String s) {
		return this.encode(StringUtil.getBytes(s));
	}

	public byte[] encode(byte[] pArray) {
		this.reset();
		// Null or empty input is returned unchanged, as the same reference.
		if (pArray != null && pArray.length != 0) {
			this.encodeBlock(pArray, 0, pArray.length);
			this.encodeBlock(pArray, 0, -1);
			byte[] buf = new byte[this.writePos];
			this.read(buf, 0, buf.length);
			return buf;
		} else {
			return pArray;
		}
	}

	public byte[] decode(byte[] pArray) {
		this.reset();
		if (pArray != null && pArray.length != 0) {
			this.decodeBlock(pArray, 0, pArray.length);
			this.decodeBlock(pArray, 0, -1);
			byte[] result = new byte[this.writePos - this.readPos];
			this.read(result, 0, result.length);
			return result;
		} else {
			return pArray;
		}
	}

	abstract void encodeBlock(byte[] data, int offset, int length);

	abstract void decodeBlock(byte[] data, int offset, int length);

	protected abstract boolean isAlphabetByte(byte value);

	protected int getDefaultBufferSize() {
		return 8192;
	}

	/**
	 * True if any byte is the pad byte or in the subclass alphabet; a null array gives false.
	 */
	protected boolean containsEncodedBytes(byte[] checkable) {
		if (checkable == null) {
			return false;
		} else {
			byte[] bytes = checkable;
			int length = checkable.length;

			for (int index = 0; index < length; ++index) {
				byte octet = bytes[index];
				if (this.pad == octet || this.isAlphabetByte(octet)) {
					return true;
				}
			}

			return false;
		}
	}

	public long getEncodedLength(byte[] pObject) {
		// Rounds up to whole units, then adds one separator per started chunk. For example, with
		// 3-byte units of 4 chars, 10 bytes gives 4 units, or 16 chars. With chunk size 76 and a
		// 2-byte separator, that adds 1 * 2, for 18.
		long len = (long) ((pObject.length + this.unitBytes - 1) / this.unitBytes) * unitChars;
		if (this.chunkSize > 0) {
			len += (len + this.chunkSize - 1L) / this.chunkSize * chunkSeparatorLength;
		}

		return len;
	}

	protected BaseNCodec(int unitBytes, int unitChars, int chunkSize, int chunkSeparatorLength) {
		this.unitBytes = unitBytes;
		this.unitChars = unitChars;
		// Rounds the chunk size down to whole units, so 76 with 4-char units stays 76 and 10
		// becomes 8. The result is 0, meaning no chunking, unless both chunk size and separator
		// length are positive.
		this.chunkSize = chunkSize > 0 && chunkSeparatorLength > 0 ? chunkSize / unitChars * unitChars : 0;
		this.chunkSeparatorLength = chunkSeparatorLength;
	}
}
