package com.cm.base.infoc.util;

import java.util.HashMap;

/**
 * The event definitions read from kfmt.dat, by name.
 */
public final class EventCache<K, V> extends HashMap<K, V> {
}
