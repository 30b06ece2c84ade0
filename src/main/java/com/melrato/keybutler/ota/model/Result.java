/*
 * Outcome codes shared by the API calls and their callers.
 */
package com.melrato.keybutler.ota.model;

public enum Result 
{
	SUCCESS,
	ABORT_ACTION,
	REQUEST_DATA_INVALID,
	CONNECTION_FAILED,
	SERVER_CRASHED,
	BECOME_GHOST,
	WRITING_FAILED
}
