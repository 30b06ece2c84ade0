/*
 * Each constant takes its retry limit from Config; PendingRequestMaker queues new requests under
 * YOUNG.
 */
package com.melrato.keybutler.ota.model;

import com.melrato.keybutler.ota.Config;

/**
 * Age classes of pending requests: each retries a request until it has run countLimit times.
 */
public enum Generation {
	YOUNG(Config.GENERATION_YOUNG_MAX),
	MIDDLE(Config.GENERATION_MIDDLE_MAX),
	OLD(Config.GENERATION_OLD_MAX);

	public final int countLimit;

	Generation(int countLimit) {
		this.countLimit = countLimit;
	}
}
