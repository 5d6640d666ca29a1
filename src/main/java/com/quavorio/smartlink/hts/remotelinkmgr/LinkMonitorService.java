/*
 * Android service that is only started, never bound; on creation it calls
 * ChannelManager.getInstance() and discards the result.
 */
package com.quavorio.smartlink.hts.remotelinkmgr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.channel.ChannelManager;

public class LinkMonitorService extends Service {

	public static final String TAG = LinkMonitorService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate: called");

		ChannelManager.getInstance();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy: called");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		intent.getIntExtra("linkID", -1);
		intent.getStringExtra("linkArg");
		intent.getStringExtra("linkType");
		// START_NOT_STICKY tells the system not to recreate the service after its process is
		// killed unless new start requests arrive.
		return START_NOT_STICKY;
	}

}
