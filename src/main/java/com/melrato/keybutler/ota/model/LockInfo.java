/*
 * Pairs a lock's DID with its display name.
 */
package com.melrato.keybutler.ota.model;

public class LockInfo
{
	public LockInfo(String DID, String name)
	{
		this.DID = DID;
		this.name = name;
	}
	
	public String DID, name; 
}
