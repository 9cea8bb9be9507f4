/*
 * Handles broadcasts from the push SDK and ignores all of them while a SIP call is in progress. A
 * payload broadcast whose JSON field t equals 2 starts a voicemail sync. A client-id broadcast
 * prefixes the id with "Igetui", stores it and sends it to the server. The Context is kept in a
 * field so sendNotification can post a notification that opens the incoming-call screen.
 */
package com.norviro.freefly881.lib.net.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.services.SipService;
import com.norviro.freefly881.lib.ui.activity.IncomingCallActivity;
import com.norviro.freefly881.lib.utils.SyncUtil;
import com.norviro.freefly881.lib.utils.Util;
import com.portsip.PortSipSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class IgetuiReceiver extends BroadcastReceiver {
	private NotificationManager mNotificationManager;
	public static final int NOTIFICATION_ID = 1;
	private PortSipSdk sdk;

	private Context ctx;
	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.d("GetuiSdkDemo", "onReceive()");
		FreeFlyApplication.getInstance().writeCallLogToFile("New Igetui null push");
		this.ctx =  ctx;
		SipService sipService = FreeFlyApplication.getInstance().getSipService();
		// A null SipService counts as having no call in progress, so processing continues.
		if(sipService != null && sipService.isCallInProgress()) return;
		Bundle bundle = intent.getExtras();
		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				// Decoded with the platform default charset.
				String data = new String(payload);
				Log.d("GetuiSdkDemo", "Got Payload:" + data);
				JSONObject obj;
				// type stays 0 when the payload is not valid JSON or has no t field, so nothing is
				// synced.
				int type = 0;
				try {
					obj = new JSONObject(data);
					type = obj.optInt("t");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (type == 2) {
					// Sync messages
					SyncUtil.startSyncVoiceMail();
				}
			}
			break;
		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			Log.d("Orvande", "GET_CLIENTID clientid: " + cid);
			// The prefixed value, not the raw id, is what gets stored and sent.
			cid = "Igetui"+cid;
			Util.storeRegistrationId(ctx, cid);
			Util.sendPushIdToServer(ctx, cid);
			break;

		default:
			break;
		}
	}
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// With request code 0 and no flags, a later call with an equal intent gets back the
		// existing PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				new Intent(ctx, IncomingCallActivity.class), 0);
				

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.drawable.incoming_answer_call)
				.setContentTitle("GCM Notification")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);
	       

		mBuilder.setContentIntent(contentIntent);
		// The fixed NOTIFICATION_ID makes each new notification replace the previous one.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}


}
