/*
 * Serializable record of one client's credential on a lock, with its encrypted data, version and
 * message.
 */
package com.melrato.keybutler.ota.model;

import java.io.Serializable;

public class Credential implements Serializable
{
	private static final long serialVersionUID = 4776306678899975511L;
	public String DID;
	public String uuid;
	public int client;
	public String lock_name;
	public String ENC_DATA;
	public String version;
	public String message;
}
