/*
 * A plain serializable holder that AccessDataEncoder fills and AccessDataDecoder reads; MonthMark
 * is four bytes, lowest first.
 */
package com.melrato.keybutler.accessright.model;

import java.io.Serializable;

/**
 * An access schedule; the fields map onto the 16-byte access code (see nfc.api.AccessRight).
 */
public class AccessData implements Serializable {
	public int PatternNO;
	public byte WeekMark;
	public byte[] MonthMark = new byte[4];
	public int StartTime;
	public int Duration;
	public int StartDate;
	public int EndDate;
	public int EndTime;
	public String PrimitiveData = "";
}
