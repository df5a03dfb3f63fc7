/*
 * Relays broadcasts with one custom action to MLService, copying their subject, content and ID
 * extras into the service intent. It does so only when the mtime extra, a millisecond timestamp,
 * is less than 5000 ms older than the current time.
 */
package com.gv.lqzg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("unity", "================onReceive");

		if ("action.mokylin.AngelEmpire".equals(intent.getAction())) {
			long currentTime = System.currentTimeMillis();
			String subject = intent.getStringExtra("标题");
			String content = intent.getStringExtra("内容");
			String nid = intent.getStringExtra("ID");
			String mtime = intent.getStringExtra("mtime");
			long messageTime = Long.parseLong(mtime);
			// For example, a message stamped 3000 ms ago passes and one stamped 6000 ms ago is
			// dropped. Stamps in the future give a negative difference and also pass. A missing
			// mtime makes Long.parseLong throw.
			if (currentTime - messageTime < 5000) {
				Log.d("unity", "================" + subject);
				Log.d("unity", "================" + content);
				Log.d("unity", "================" + nid);
				Intent serviceIntent = new Intent(context, MLService.class);
				serviceIntent.putExtra("标题", subject);
				serviceIntent.putExtra("内容", content);
				serviceIntent.putExtra("ID", nid);
				context.startService(serviceIntent);
			}
		}
	}

}
