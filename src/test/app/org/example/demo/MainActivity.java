/*
 * Test-app activity whose onCreate reads extras, checks a category, and calls a device-ID source,
 * a log sink and a native method. It then starts HiddenActivity by explicit component. The
 * extraction tests expect each of these call sites.
 */
package org.example.demo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MainActivity extends Activity {

	native int check(int value);

	protected void onCreate(Bundle state) {
		super.onCreate(state);
		Intent intent = getIntent();
		String user = intent.getStringExtra("user");
		// The default 7 is printed as the last field of the Int record.
		int count = intent.getIntExtra("count", 7);
		if (intent.hasCategory("org.example.demo.SECRET")) {
			TelephonyManager phone = (TelephonyManager) getSystemService("phone");
			Log.i("demo", user + phone.getDeviceId() + check(count) + System.currentTimeMillis());
		}
		Intent next = new Intent();
		next.setComponent(new ComponentName("org.example.demo", "org.example.demo.HiddenActivity"));
		startActivity(next);
	}

	protected void onNewIntent(Intent intent) {
		finish();
	}
}
