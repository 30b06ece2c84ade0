/*
 * A plain hour and minute pair, with no range checks.
 */
package com.melrato.keybutler.accessright.model;

/**
 * A time of day; an end at midnight is 24:00.
 */
public class Time {
	public int hourOfDay;
	public int min;
}
