/*
 * Serializable holder for another account's identifiers, email and raw public key bytes.
 */
package com.melrato.keybutler.ota.model;

import java.io.Serializable;

public class AccountPublicInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String FID;
	public String email;
	public String username;
	public byte[] publicKey;
}
