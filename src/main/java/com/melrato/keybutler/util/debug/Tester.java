/*
 * Placeholder Activity whose onCreate only calls the base class and sets no content view.
 */
package com.melrato.keybutler.util.debug;

import android.app.Activity;
import android.os.Bundle;

public class Tester extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
}
