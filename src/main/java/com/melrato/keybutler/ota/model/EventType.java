/*
 * Tells server-delivered events (OTA) apart from app-generated ones (LOCAL).
 */
package com.melrato.keybutler.ota.model;

public enum EventType
{
	OTA, LOCAL
}
