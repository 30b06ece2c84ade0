/*
 * FID() turns the account_uuid text into bytes; Request.getClientByFID compares those bytes as
 * hex.
 */
package com.melrato.keybutler.ota.model;

import com.melrato.keybutler.util.Bytes;

/**
 * A client record of a lock as the server gives it.
 */
public class Client {
	public int id;
	public String account_uuid;
	public String account_email;

	public byte[] FID() {
		return Bytes.toByteArray(account_uuid);
	}

	public String email() {
		return account_email;
	}
}
