/*
 * Holds a static reference to the event list screen while it exists.
 */
package com.melrato.keybutler.ota.activity;

public class Activities {
	
	// event list
	public static EventListActivity eventList = null;
	
}
