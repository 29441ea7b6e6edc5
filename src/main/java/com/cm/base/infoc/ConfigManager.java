/*
 * Loads the public fields once from the class-path resource infoc.properties into one shared
 * ContentValues and sets a process-wide flag when that read succeeds. Callers reach the single
 * instance through getInstance, call load, and can then check isEnabled and read getPublicFields.
 * If the resource is missing or cannot be read, the map is left as it was and the flag is not set.
 */
package com.cm.base.infoc;

import android.content.ContentValues;

import com.cm.base.infoc.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The public fields' values, read from the class-path resource infoc.properties. Reporting with
 * them is enabled once that file has been read.
 */
public final class ConfigManager {
	private static final ConfigManager instance = new ConfigManager();
	/**
	 * Static and false until a load completes; nothing here ever sets it back to false.
	 */
	private static boolean enabled;
	private final ContentValues publicFields = new ContentValues();

	public static ConfigManager getInstance() {
		return instance;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns the field itself, so whatever a caller changes in it shows up for every later
	 * caller.
	 */
	public ContentValues getPublicFields() {
		return publicFields;
	}

	public void load() {
		InputStream in = ConfigManager.class.getClassLoader().getResourceAsStream("infoc.properties");
		if (in == null) {
			LogUtil.w("infoc.properties not found, public fields stay disabled");
			return;
		}
		Properties properties = new Properties();
		// Reading through a UTF-8 reader means non-ASCII values are decoded as UTF-8, not as the
		// ISO-8859-1 that Properties.load uses for a raw stream.
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			LogUtil.printStackTrace(e);
			return;
		}
		// A second load overwrites keys that have the same name and keeps the others.
		for (String name : properties.stringPropertyNames()) {
			publicFields.put(name, properties.getProperty(name));
		}
		enabled = true;
	}
}
