/*
 * Gives every caller the same random UUID string, made once when the class is initialized.
 */
package com.cm.base.infoc.base;

import java.util.UUID;

/**
 * Holds the session id, made once per process.
 */
public final class SessionManager {
	private static final SessionManager instance = new SessionManager();
	public final String sessionId = UUID.randomUUID().toString();

	public static SessionManager getInstance() {
		return instance;
	}
}
