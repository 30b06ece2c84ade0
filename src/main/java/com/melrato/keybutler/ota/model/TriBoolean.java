/*
 * Three-valued flag where OTHER covers neither true nor false.
 */
package com.melrato.keybutler.ota.model;

public enum TriBoolean
{
	TRUE, FALSE, OTHER
}
