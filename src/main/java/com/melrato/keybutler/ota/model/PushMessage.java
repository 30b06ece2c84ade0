/*
 * A plain holder with one public field and no logic.
 */
package com.melrato.keybutler.ota.model;

/**
 * The payload of a push: the path of the event to fetch.
 */
public class PushMessage {
	public String event_url;
}
