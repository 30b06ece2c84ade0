/*
 * Changes the locale of the context's resources in place, so later lookups through those resources
 * use the new language.
 */
package com.melrato.keybutler.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class ResourceHelper {
	private ResourceHelper() {}

	public static void setLocale(Context context, Locale locale) {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
