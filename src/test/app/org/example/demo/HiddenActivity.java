/*
 * Test-app activity that finishes as soon as it is created; MainActivity starts it explicitly.
 */
package org.example.demo;

import android.app.Activity;
import android.os.Bundle;

public class HiddenActivity extends Activity {

	protected void onCreate(Bundle state) {
		super.onCreate(state);
		finish();
	}
}
