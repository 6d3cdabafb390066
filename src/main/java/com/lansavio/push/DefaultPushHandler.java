package com.lansavio.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lansavio.push.utils.Log;

/**
 * Receives each push when the app has chosen no custom handler, and logs it.
 */
public class DefaultPushHandler extends BroadcastReceiver {
	/**
	 * The same string is the broadcast's action and the key of the extra holding the push bundle.
	 */
	private static final String MSG_RECEIVE = "com.lansavio.MSG_RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any intent with another action is ignored.
		if (MSG_RECEIVE.equals(intent.getAction()))
			Log.i("Push received: " + intent.getBundleExtra(MSG_RECEIVE));
	}
}
