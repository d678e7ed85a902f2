/*
 * Test-app receiver that aborts the broadcast when its boolean extra "quiet" is true.
 */
package org.example.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra("quiet", false))
			abortBroadcast();
	}
}
