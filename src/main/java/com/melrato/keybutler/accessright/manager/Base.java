/*
 * getMaxCalendar builds a fresh calendar in the default time zone on each call, so callers may
 * change it.
 */
package com.melrato.keybutler.accessright.manager;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Limits shared by the date editors.
 */
class Base {
	/**
	 * The latest date the pickers allow: 2070-12-31 23:59, well inside the 2-byte day field of the
	 * access code (65535 days, 65535 itself meaning "no end").
	 */
	static Calendar getMaxCalendar() {
		return new GregorianCalendar(2070, Calendar.DECEMBER, 31, 23, 59);
	}
}
