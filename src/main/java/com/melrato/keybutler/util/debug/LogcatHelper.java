/*
 * Runs logcat as a child process and returns the lines of one tag as text.
 */
package com.melrato.keybutler.util.debug;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class LogcatHelper {
	private LogcatHelper() {}

	/**
	 * The lines logcat holds for the tag, or "" when logcat can't be read.
	 */
	public static String getLog(String tag) {
		StringBuilder log = new StringBuilder();
		try {
			// -d dumps the buffer and exits, so the read loop ends. -s with tag:* silences other
			// tags and shows this tag at every level.
			Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "brief", "-s", tag + ":*"});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return log.toString();
	}
}
