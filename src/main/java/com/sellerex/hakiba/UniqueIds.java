/*
 * Hands out increasing ints from one shared AtomicInteger, so concurrent calls get different
 * values; the first is 1.
 */
package com.sellerex.hakiba;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-unique numbers, such as PendingIntent request codes. */
public final class UniqueIds {
	private static final AtomicInteger last = new AtomicInteger();

	private UniqueIds() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
