/*
 * The kinds of schedule the editor offers, from unrestricted to per-day.
 */
package com.melrato.keybutler.accessright.model;

public enum Mode {
	ALL_TIME, ONE_TIME, BY_DURATION, BY_WEEK, BY_MONTH
}
