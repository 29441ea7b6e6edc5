/*
 * Holds an event's name and its fields in insertion order, which is the order EventSerializer
 * writes them.
 */
package com.cm.base.infoc.model;

import java.util.LinkedHashMap;

/**
 * One event of kfmt.dat: its name and its fields in packet order.
 */
public final class EventDef {
	public final String name;
	// Field name to type: byte, short, int, long or string.
	public final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

	public EventDef(String name) {
		this.name = name;
	}
}
