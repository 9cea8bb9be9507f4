/*
 * Intent service for push messages, together with helpers for an incoming call: opening the call
 * screen, reporting receipt of the push to the server, registering with the SIP server, and saving
 * the last session id. lastSession is read from the default shared preferences when the instance
 * is created and written back in onDestroy, so the id survives from one service run to the next.
 * onHandleIntent logs and reads the intent extras.
 */
package com.norviro.freefly881.lib.net.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.data.model.CallLog;
import com.norviro.freefly881.lib.ui.activity.IncomingCallActivity;
import com.norviro.freefly881.lib.utils.CallLogUtils;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.portsip.PortSipSdk;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private static final String SESSION_PREF_KEY = "session";
	private static final String SHARED_PREFERENCE_NAME = "GcmIntentService_preference";
	NotificationCompat.Builder builder;
	String TAG = "Alex SERVICE";

	public GcmIntentService() {
		super("GcmIntentService");
	}
	
	/**
	 * Empty when nothing has been saved. Declared volatile because onHandleIntent runs on a worker
	 * thread while onDestroy, which saves the value, runs on the main thread.
	 */
	volatile String lastSession = getLastSession(); 

	private NotificationManager mNotificationManager;

	@Override
	protected void onHandleIntent(Intent intent) {
		DeveloperUtils.michaelLog();
		intent.getExtras();
	}

	/**
	 * NEW_TASK is required to start an activity from a service context, and NO_HISTORY keeps the
	 * call screen off the back stack once the user leaves it.
	 */
	private void openIncomningCall(String caller_number, String session_id) {
		Intent intent = new Intent(this, IncomingCallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("ff_extra_caller_number", caller_number);
		intent.putExtra("ff_extra_session_id", session_id);
		startActivity(intent);
	}
	
	/**
	 * Records this device as the callee that received the push, using the profile number, the SIP
	 * service's local IP and the current log time, then sends the entry.
	 */
	private void sendLogToServer(String caller_number, String session_id) {
		CallLog callLog = new CallLog(CallLogUtils.getTimeForLog(),
				caller_number, FreeFlyApplication.getInstance().getProfile()
						.getNumber(), "callee", "client_push_received",
						session_id, 
						FreeFlyApplication.getInstance().getSipService().getLocalIP(), "");
		callLog.sendCallLog(GcmIntentService.this, callLog);
	}

	/**
	 * Returns the SDK's registerServer result code unchanged to the caller.
	 */
	private int loginSip() {
		DeveloperUtils.michaelLog("GcmIntentService loginSip()");
		PortSipSdk mSipSdk = FreeFlyApplication.getInstance().getSipService().getPortSIPSDK();
		DeveloperUtils.michaelLog("sdk.registerServer(100, 3)");
		return mSipSdk.registerServer(100, 3);
	}

	/**
	 * commit writes synchronously, so the id is stored before onDestroy returns.
	 */
	private void saveLastSession(String session_id) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FreeFlyApplication.getInstance().getApplicationContext()).edit();
		editor.putString(SESSION_PREF_KEY, session_id);
		editor.commit();
	}
	private String getLastSession() {
		SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(FreeFlyApplication.getInstance().getApplicationContext());
		return sharedPref.getString(SESSION_PREF_KEY, "");
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		saveLastSession(lastSession);
	}
}
