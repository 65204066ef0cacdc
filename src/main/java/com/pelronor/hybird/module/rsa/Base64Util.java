/*
 * Encodes bytes to standard Base64 text ('A'–'Z', 'a'–'z', '0'–'9', '+', '/', '=' padding) without
 * line breaks, and decodes such text back, using lookup tables filled once by the static
 * initializers. encode turns each whole 3-byte group into 4 characters and then pads a trailing 1
 * or 2 bytes. decode first strips whitespace in place, rejects lengths that are not a multiple of
 * 4, and handles the last group on its own because only it may carry padding. Both return null for
 * null input, and decode also returns null for malformed text instead of throwing.
 */
package com.pelronor.hybird.module.rsa;

public final class Base64Util {
	public Base64Util() {
	}

	/*
	 * Base64 字母表，一般可印字符，均为 US-ASCII 字符。
	 */
	private static final char[] ENCODE_TABLE = new char[64];
	private static final int ALPHABET_SIZE = ENCODE_TABLE.length; // Base64 共
	// 64 个字符
	private static final char PAD_CHAR = '=';

	/*
	 * 解码所用的查找表。
	 */
	private static final int ASCII_SIZE = 128;
	/**
	 * Indexed by character code below 128; -1 marks characters outside the alphabet, so a lookup
	 * must first pass isValidBase64Char.
	 */
	private static final byte[] DECODE_TABLE = new byte[ASCII_SIZE];

	/*
	 * Base64 编码处理所用到的二进制常数。
	 */
	private static final int BITS_PER_BYTE = 8; // 1 byte, 8 bits.
	private static final int BITS_PER_TWO_BYTES = 2 * BITS_PER_BYTE;
	private static final int CHARS_PER_GROUP = 4; // 每组 4 个字符
	private static final int BITS_PER_GROUP = 3 * BITS_PER_BYTE;
	// 每组 24(3*8) bits

	private static final int SIGN_MASK = -128; // 符号位 1000 0000
	private static final boolean LINE_BREAKS_ENABLED = false;

	/*
	 * 构造解码表。
	 */
	static {
		for (int i = 0; i < ASCII_SIZE; ++i) {
			DECODE_TABLE[i] = -1; // -1 表示非法的 Base64 字
		}

		for (int c = 'A'; c <= 'Z'; ++c) {
			DECODE_TABLE[c] = (byte) (c - 'A');
		}
		for (int c = 'a'; c <= 'z'; ++c) {
			DECODE_TABLE[c] = (byte) (c - 'a' + 26);
		}
		for (int c = '0'; c <= '9'; ++c) {
			DECODE_TABLE[c] = (byte) (c - '0' + 52);
		}
		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;
	}

	/*
	 * 构造编码表。
	 */
	static {
		// 构造 26 个大写字 表（26个字符）
		for (int i = 0; i <= 25; ++i) {
			ENCODE_TABLE[i] = (char) ('A' + i);
		}

		// 构造 26 个小写字 表（26个字符）
		for (int i = 26, j = 0; i <= 51; ++i, ++j) {
			ENCODE_TABLE[i] = (char) ('a' + j);
		}

		// 构造 10 个数字字 表（10个字符）
		for (int i = 52, j = 0; i <= 61; ++i, ++j) {
			ENCODE_TABLE[i] = (char) ('0' + j);
		}

		ENCODE_TABLE[62] = '+';
		ENCODE_TABLE[63] = '/';
	}

	/*
	 * 采用就地修改的方法来处理空白字符。 这个函数对输入字符流做了就地修改。
	 */
	private static int removeWhitespace(char[] data) {
		if (data == null) {
			return 0;
		}
		// 稍后将移除数组 data 中的空白字符。
		int newIndex = 0;
		final int len = data.length;
		for (int i = 0; i < len; i++) {
			if (!isWhitespace(data[i])) {
				data[newIndex++] = data[i];
			}
		}
		// Returns how many characters were kept; positions from that count onward still hold old
		// data and must be ignored by the caller.
		return newIndex;
	}

	/*
	 * 编码，不插入换行。
	 */
	public static String encode(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final int bitLen = raw.length * BITS_PER_BYTE;
		if (bitLen == 0) {
			return "";
		}

		final int blockCount;

		// Rounds up to whole 4-character groups, e.g. 4 bytes is 32 bits, giving 2 groups and an
		// 8-character result.
		if (bitLen % BITS_PER_GROUP != 0) {
			blockCount = bitLen / BITS_PER_GROUP + 1;
		} else {
			blockCount = bitLen / BITS_PER_GROUP;
		}

		final char[] buf = new char[blockCount * CHARS_PER_GROUP];

		// 编码时，每 3 字节为一个字节块，转化为 4 个 Base64 字符。

		int outIndex = 0;

		final int remainder = bitLen % BITS_PER_GROUP;

		int i, c;
		int b0, b1, b2, b3, b4;
		// 只遍历完整的 3 字节块，剩余的字节在循环后单独处理。
		final int lenBound = bitLen / BITS_PER_GROUP * 3;
		for (i = 0; i < lenBound; i += 3) {
			// Shifting a negative byte right copies its sign bit, so the XOR clears those copied
			// bits and leaves a value in 0..63; e.g. byte -1 gives (-1 >> 2) ^ 0xc0, which casts
			// to 0x3F = 63. The 0xf0 and 0xfc masks below do the same for the other shifts.
			c = (byte) (((raw[i] & SIGN_MASK) == 0) ? raw[i] >> 2
					: (raw[i] >> 2) ^ 0xc0);
			b0 = (raw[i]) & 0x03;
			b1 = (byte) (((raw[i + 1] & SIGN_MASK) == 0) ? raw[i + 1] >> 4
					: (raw[i + 1] >> 4) ^ 0xf0);
			b2 = (raw[i + 1]) & 0x0f;
			b3 = (byte) (((raw[i + 2] & SIGN_MASK) == 0) ? raw[i + 2] >> 6
					: (raw[i + 2] >> 6) ^ 0xfc);
			b4 = (raw[i + 2]) & 0x3f;
			buf[outIndex++] = ENCODE_TABLE[c];
			buf[outIndex++] = ENCODE_TABLE[(b0 << 4) | b1];
			buf[outIndex++] = ENCODE_TABLE[(b2 << 2) | b3];
			buf[outIndex++] = ENCODE_TABLE[b4];
		}

		// A remainder of 8 bits means one leftover byte and 16 means two; e.g. "Ma" (0x4D 0x61)
		// skips the loop and takes the second branch: 0x4D>>2 = 19 'T', (1<<4)|6 = 22 'W', 1<<2 =
		// 4 'E', then '='.
		if (remainder == BITS_PER_BYTE) {
			// 不足 3 字节，缺 *两个字节
			c = (byte) (((raw[i] & 0x80) == 0) ? raw[i] >> 2 : (raw[i] >> 2) ^ 0xc0);
			b0 = (raw[i]) & 0x03;
			buf[outIndex++] = ENCODE_TABLE[c];
			buf[outIndex++] = ENCODE_TABLE[b0 << 4];
			// 加 "=="
			buf[outIndex++] = PAD_CHAR;
			buf[outIndex++] = PAD_CHAR;
		} else if (remainder == BITS_PER_TWO_BYTES) {
			// 不足 3 字节，缺 一个字节
			c = (byte) (((raw[i] & 0x80) == 0) ? raw[i] >> 2 : (raw[i] >> 2) ^ 0xc0);
			b0 = (raw[i]) & 0x03;
			// raw[++i] moves to the second leftover byte before both this read and the next.
			b1 = (byte) (((raw[++i] & 0x80) == 0) ? raw[i] >> 4
					: (raw[i] >> 4) ^ 0xf0);
			b2 = (raw[i]) & 0x0f;
			buf[outIndex++] = ENCODE_TABLE[c];
			buf[outIndex++] = ENCODE_TABLE[b1 | (b0 << 4)];
			buf[outIndex++] = ENCODE_TABLE[b2 << 2];
			// 加 '='
			buf[outIndex++] = PAD_CHAR;
		}

		return new String(buf);
	}

	private static boolean isWhitespace(char c) {
		return (c == ' ' || c == '\r' || c == '\n' || c == '\t');
	}

	/*
	 * 解码，先移除空白字符。
	 */
	public static byte[] decode(String base64Str) {
		if (base64Str == null) {
			return null;
		}
		// toCharArray yields a new array, so the in-place whitespace removal never touches the
		// caller's string.
		char[] base64Data = base64Str.toCharArray();
		int end = removeWhitespace(base64Data);
		// Only the whitespace-free length counts, e.g. "TQ==\n" has end 4 and passes.
		if (end % CHARS_PER_GROUP != 0) {
			return null; // 长度必须是 4 的整数倍
		}

		final int blockCount = end / CHARS_PER_GROUP;
		// Empty or whitespace-only input decodes to an empty array rather than null.
		if (blockCount == 0) {
			return new byte[0];
		}
		int i, j, b = 0, b1, b2, b3, b4;

		final byte[] buf = new byte[blockCount * 3];
		char c1, c2, c3, c4;
		// Stops one group early so the last group, the only one that may hold padding, is handled
		// after the loop.
		for (i = 0, j = 0; i < blockCount - 1; ++i) {
			c1 = base64Data[j++];
			if (!isValidBase64Char(c1)) {
				return null;
			}
			c2 = base64Data[j++];
			if (!isValidBase64Char(c2)) {
				return null;
			}
			c3 = base64Data[j++];
			if (!isValidBase64Char(c3)) {
				return null;
			}
			c4 = base64Data[j++];
			if (!isValidBase64Char(c4)) {
				return null;
			}

			b1 = DECODE_TABLE[c1];
			b2 = DECODE_TABLE[c2];
			b3 = DECODE_TABLE[c3];
			b4 = DECODE_TABLE[c4];
			// Rebuilds three bytes from four 6-bit values: all of b1 with the top 2 bits of b2,
			// the low 4 of b2 with the top 4 of b3, and the low 2 of b3 with b4.
			buf[b++] = (byte) ((b1 << 2) | (b2 >> 4));
			buf[b++] = (byte) ((b2 & 0xf) << 4 | ((b3 >> 2) & 0xf));
			buf[b++] = (byte) (b3 << 6 | b4);
		}

		// 处理最后一个有效组 （不含填充）
		c1 = base64Data[j++];
		if (!isValidBase64Char(c1)) {
			return null;
		}
		c2 = base64Data[j++];
		if (!isValidBase64Char(c2)) {
			return null;
		}
		b1 = DECODE_TABLE[c1];
		b2 = DECODE_TABLE[c2];
		c3 = base64Data[j++];
		c4 = base64Data[j++];

		if (isValidBase64Char(c3) && isValidBase64Char(c4)) {

			b3 = DECODE_TABLE[c3];
			b4 = DECODE_TABLE[c4];
			buf[b++] = (byte) ((b1 << 2) | (b2 >> 4));
			buf[b++] = (byte) ((b2 & 0xf) << 4 | ((b3 >> 2) & 0xf));
			buf[b++] = (byte) (b3 << 6 | b4);
			// 最后一组没有填充，完整的 3 个字节。
			return buf;
		} else if (isPadding(c3) && isPadding(c4)) {
			// With "==" only 8 bits carry data, so the low four bits of the second character must
			// be zero; e.g. "TQ==" gives 19<<2 | 16>>4 = 0x4D, while "TR==" is rejected.
			if ((b2 & 0xf) != 0) { // 最右边四位 bit 不是默认值，这个字节不存在
				return null;
			}
			final byte[] newBuf = new byte[b + 1];
			/*
			 * Arraycopy(Object src, int srcPos, Object dest, int destPos,
			 * int length); 将大小为 length 的数组 src, 从起始位置 srcPos 开始向右复制
			 * 到数组 dest，从 destPos 开始到 destPos+length-1 结束。
			 */
			System.arraycopy(buf, 0, newBuf, 0, b);
			newBuf[b++] = (byte) ((b1 << 2) | (b2 >> 4));
			return newBuf;
		} else if (!isPadding(c3) && isPadding(c4)) {
			b3 = DECODE_TABLE[c3];
			// e.g. "TWE=" yields 0x4D and 0x61, since 'E' is 4 and its low two bits are zero.
			if ((b3 & 3) != 0) {
				// 最右边两位 bit 不是默认值，这个字节不存在
				return null;
			}
			final byte[] newBuf = new byte[b + 2];
			System.arraycopy(buf, 0, newBuf, 0, b);
			newBuf[b++] = (byte) ((b1 << 2) | (b2 >> 4));
			newBuf[b] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
			return newBuf;
		}
		// Reached when the fourth character is neither valid nor padding, or when the third is
		// padding while the fourth is not.
		return null;
	}
	private static boolean isValidBase64Char(char c) {
		// The range check comes first so characters at or above 128 never index DECODE_TABLE.
		return c < ASCII_SIZE && DECODE_TABLE[c] != -1;
	}

	private static boolean isPadding(char c) {
		return c == PAD_CHAR;
	}
}
