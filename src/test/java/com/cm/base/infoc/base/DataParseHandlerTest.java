/*
 * Checks the packets built by the shared DataParseHandler byte by byte. Each packet is read
 * through a ByteBuffer: first the 13-byte header, then the preset fields and the body. The test
 * config names "absent" and "public" decide whether public fields come first. Because the handler
 * is one instance for the whole process, each test calls init and loadCommonFields itself before
 * encoding anything.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.cm.base.infoc.util.LogUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataParseHandlerTest {
	private final DataParseHandler handler = DataParseHandler.getInstance();

	/** Checks the 13-byte header and returns the body after it. */
	private static ByteBuffer body(byte[] packet, int seq) {
		// The header is 2 + 1 + 4 + 2 + 4 = 13 bytes: the total length, the constant 1, the
		// sequence number, the constant 2, and a CRC32.
		ByteBuffer in = ByteBuffer.wrap(packet);
		assertEquals(packet.length, in.getShort());
		assertEquals(1, in.get());
		assertEquals(seq, in.getInt());
		assertEquals(2, in.getShort());
		CRC32 crc = new CRC32();
		// The checksum covers only the bytes after the header, from offset 13 to the end.
		crc.update(packet, 13, packet.length - 13);
		// CRC32.getValue returns an unsigned 32-bit value in a long, so it is cast to int to
		// compare with the four bytes in the packet.
		assertEquals((int) crc.getValue(), in.getInt());
		return in;
	}

	private static String string(ByteBuffer in) {
		byte[] b = new byte[in.getShort()];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** The upload time, within a few seconds of now, then the session id. */
	private static void uptimeAndSession(ByteBuffer in) {
		// The upload time may differ from now by up to five seconds.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - in.getInt()) < 5);
		assertEquals(SessionManager.getInstance().sessionId, string(in));
	}

	@Test
	public void recordPacketsCarryPresetCommonFieldsWithoutPublicDefinition() {
		// The "absent" name leads to packets with no public fields, so the body starts with the
		// preset time and session id.
		handler.init("absent", 5);
		handler.loadCommonFields();
		ContentValues values = new ContentValues();
		values.put("err_code", 404);
		values.put("msg", "gone");
		ByteBuffer in = body(handler.encodeRecord(85, values), 5);
		uptimeAndSession(in);
		assertEquals(85, in.getShort());
		// Record 85 is expected to carry err_code as a four-byte int and then msg as a string.
		assertEquals(404, in.getInt());
		assertEquals("gone", string(in));
		assertFalse(in.hasRemaining());

		in = body(handler.encodeRecord(99, values), 5);
		uptimeAndSession(in);
		assertEquals(99, in.getShort());
		// Record 99 writes nothing after its id, even though the same values hold keys for record
		// 85.
		assertFalse(in.hasRemaining());

		values.remove("err_code");
		// Without the number field err_code, the whole record encodes to null.
		assertNull(handler.encodeRecord(85, values));
	}

	@Test
	public void eventPacketsCarryPublicFieldsThenTheEventsFieldsInOrder() {
		handler.init("public", 9);
		handler.loadCommonFields();
		ContentValues values = new ContentValues();
		values.put("button", "ok");
		values.put("count", 3);
		ByteBuffer in = body(handler.encodeEvent("click", values), 9);
		// With the "public" name, the public fields come first: 7 as an int, then "test", and only
		// then the preset fields.
		assertEquals(7, in.getInt());
		assertEquals("test", string(in));
		uptimeAndSession(in);
		assertEquals("ok", string(in));
		// count is written as a two-byte short here, even though it was stored as an int.
		assertEquals(3, in.getShort());
		assertFalse(in.hasRemaining());

		assertNull(handler.encodeEvent("unknown", values));
		values.remove("count");
		assertNull(handler.encodeEvent("click", values));
	}

	@Test
	public void encodingBeforeInitFailsFastInDebugAndGivesNullOtherwise() {
		// Because the handler is shared, the test clears the flag directly to put it back in its
		// state before init.
		handler.initialized = false;
		assertNull(handler.encodeRecord(99, new ContentValues()));
		assertNull(handler.encodeEvent("click", new ContentValues()));
		// With debug on, encoding before init must throw. The finally block restores the static
		// flag so other tests are not affected.
		LogUtil.DEBUG = true;
		try {
			handler.encodeEvent("click", new ContentValues());
			throw new AssertionError("no exception in debug");
		} catch (RuntimeException expected) {
		} finally {
			LogUtil.DEBUG = false;
		}
	}
}
