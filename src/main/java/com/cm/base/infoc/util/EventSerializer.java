/*
 * Turns an EventDef and a ContentValues into packet bytes by walking the definition's fields in
 * order and writing each value at its declared width. Strings are written with a two-byte length
 * prefix. defaultFields builds the preset common fields with the same encoders, so both outputs
 * share one byte layout.
 */
package com.cm.base.infoc.util;

import android.content.ContentValues;

import com.cm.base.infoc.base.SessionManager;
import com.cm.base.infoc.model.EventDef;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes an event's fields in the order of its definition.
 */
public final class EventSerializer {
	/**
	 * The UTF-8 length as a short, then the bytes. Null is written as the empty string.
	 */
	public static void writeString(OutputStream out, String s) throws IOException {
		byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		// The byte length is cast to short and written as two bytes; for example, "ok" becomes 00
		// 02 6F 6B.
		out.write(ByteEncoder.encode((short) b.length));
		out.write(b);
	}

	/**
	 * Returns null when a number field's value is missing or is not a number.
	 */
	public static byte[] serialize(EventDef def, ContentValues values) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> field : def.fields.entrySet()) {
			String type = field.getValue();
			if ("string".equals(type)) {
				// A missing key gives null here, which is written as a zero length with no bytes.
				writeString(out, values.getAsString(field.getKey()));
				continue;
			}
			// ContentValues.getAsLong accepts any Number and parses a numeric String; for a
			// missing key or text that is not a number it gives null.
			Long n = values.getAsLong(field.getKey());
			if (n == null) {
				LogUtil.e(def.name + ": " + field.getKey() + " is not a number");
				// Bytes written so far are thrown away, so one bad field drops the whole event.
				return null;
			}
			switch (type) {
				case "byte":
					// Narrowing keeps only the low bits; for example, 300 becomes the byte 44.
					out.write(ByteEncoder.encode(n.byteValue()));
					break;
				case "short":
					out.write(ByteEncoder.encode(n.shortValue()));
					break;
				case "int":
					out.write(ByteEncoder.encode(n.intValue()));
					break;
				case "long":
					out.write(ByteEncoder.encode(n));
					break;
				default:
					// An unknown type raises an exception instead of returning null, so callers
					// can tell a bad definition from bad values.
					throw new IOException(def.name + ": unknown type " + type);
			}
		}
		return out.toByteArray();
	}

	/**
	 * The preset common fields: the upload time in whole seconds since the epoch, then the session id.
	 */
	public static byte[] defaultFields() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Integer division cuts milliseconds down to whole seconds, so 5999 ms becomes 5.
		out.write(ByteEncoder.encode((int) (System.currentTimeMillis() / 1000)));
		writeString(out, SessionManager.getInstance().sessionId);
		return out.toByteArray();
	}
}
