/*
 * Firmware description with a download URL. NOT_FOUND is a marker string.
 */
package com.melrato.keybutler.ota.model;

public class Firmware 
{
	public static final String NOT_FOUND = "NOT_FOUND";
	
	public String version, model, file_url, description;
}
