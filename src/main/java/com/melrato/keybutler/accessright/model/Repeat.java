/*
 * How a timed schedule recurs; the encoder stores the ordinal plus one.
 */
package com.melrato.keybutler.accessright.model;

public enum Repeat {
	NEVER, DAILY, WEEKLY, MONTHLY
}
