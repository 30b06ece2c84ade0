/*
 * Whether a schedule may be used once or without a limit.
 */
package com.melrato.keybutler.accessright.model;

public enum Count {
	NO_LIMIT, ONE_TIME
}
