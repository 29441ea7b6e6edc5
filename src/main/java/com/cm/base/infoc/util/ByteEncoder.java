/*
 * Turns numbers into fixed-width big-endian bytes, because ByteBuffer is big-endian by default.
 * For example, the short 258 gives {0x01, 0x02}.
 */
package com.cm.base.infoc.util;

import java.nio.ByteBuffer;

/**
 * A value's bytes in big-endian order: 1 for a byte, 2 for a short, 4 for an int, 8 for a long.
 */
public final class ByteEncoder {
	public static byte[] encode(byte v) {
		return new byte[] { v };
	}

	public static byte[] encode(short v) {
		return ByteBuffer.allocate(2).putShort(v).array();
	}

	public static byte[] encode(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	public static byte[] encode(long v) {
		return ByteBuffer.allocate(8).putLong(v).array();
	}
}
