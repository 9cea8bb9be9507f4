/*
 * Shows a full-screen ringing screen for an incoming SIP call, finds the caller's name and lets
 * the user answer or reject the call. onCreate reads the caller number and session id from the
 * intent and looks the number up in the contacts and not-added-contacts providers. It then starts
 * the ringing notification and arms a 50-second timeout that closes the screen. A button click
 * clears isMissingCall and either answers through the PortSIP SDK and hands over to CallActivity,
 * or rejects the line. onDestroy reads isMissingCall and isIncomingCall to post a missed-call
 * notification and write a call-history row, and an EventBus OnInviteClosedEvent closes the
 * screen.
 */
package com.norviro.freefly881.lib.ui.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.CallLog;
import com.norviro.freefly881.lib.data.model.HistoryCallCell;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.services.NotAddedContactsService;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.sqlite.NotAddedContactsProvider;
import com.norviro.freefly881.lib.sync.DownloadNameTask;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.CallLogUtils;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.NotificationSettingsUtil;
import com.norviro.freefly881.lib.utils.Util;
import com.portsip.Line;
import com.portsip.PortSipSdk;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IncomingCallActivity extends Activity implements View.OnClickListener {

    /**
     * Local state codes passed to NotificationSettingsUtil and mapped to HistoryCallCell status
     * codes by getValuesToInsert; in onDestroy a state of 0 means no history row is written.
     */
    private static final short INCOMING_CALL_STATE = 1;
    private static final short MISSING_CALL_STATE = 2;
    private static final short RINGS_BEFORE_VOICEMAIL_LENGTH = 5;
    /**
     * Stays true until either button is clicked, so a screen closed by the timeout, by
     * OnInviteClosedEvent or in any other way is recorded as a missed call.
     */
    private boolean isMissingCall = true;
    /**
     * Set only by the decline button; together with isMissingCall being false it makes onDestroy
     * record an INCOMING_CALL_STATE row, while an answered call records none.
     */
    private boolean isIncomingCall = false;
    /**
     * Becomes false only in onDestroy; the delayed check started in onResume reads it to tell
     * whether the screen has already been destroyed.
     */
    private boolean isRunning = true;
    private String callerNumber;
    private Button accept, decline;
    private TextView number, name;
    private RoundImageLayout callerImage;
    private String callerName;
    private PortSipSdk sdk;
    private String sessionId;
    /**
     * Captured when the activity object is constructed and stored as the call_date of the history
     * row.
     */
    private Date currentStartCallDate = new Date();
    public void onEvent() {}

    /**
     * Event carrying a session id, delivered through the default EventBus to onEventMainThread;
     * that handler does not read the id.
     */
    public static class OnInviteClosedEvent {
        private long sessionId;
        public OnInviteClosedEvent(long sessionId) {
            this.sessionId = sessionId;
        }
        public long getSessionId() {
            return sessionId;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the ringing screen turn the display on, show over the lock screen and
        // keep the screen from sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_incoming_call);

        // Registration failures are only printed, so the screen still runs, just without the
        // invite-closed event.
        try{
            EventBus.getDefault().register(this);
        }catch (Throwable t){t.printStackTrace();}

        sdk = ((FreeFlyApplication) getApplication()).getSipService().getPortSIPSDK();
        // Paired with stopUnregisterHandler(true) in onDestroy.
        FreeFlyApplication.getInstance().stopUnregisterHandler(false);

        // Without extras both values stay null, and the name lookup below is skipped.
        if (getIntent().getExtras() != null) {
            callerNumber = getIntent().getStringExtra("ff_extra_caller_number");
            sessionId = getIntent().getStringExtra("ff_extra_session_id");
        }

        if (callerNumber != null){
            ContentResolver resolver = getContentResolver();
            String[] projection = new String[] {"firstName", "lastName", "displayed_name", "number"};
            Cursor c = resolver.query(ContactsProvider.URI, projection, ContactsProvider.Columns.NUMBER + "=?", new String[]{callerNumber}, null);

            // The contact's displayed_name wins; when it is empty, first and last names are joined
            // with the last name first if Util.isChinese() is true, e.g. first "Wei", last "Li"
            // gives "Li Wei".
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                callerName = c.getString(c.getColumnIndex("displayed_name"));
                if (TextUtils.isEmpty(callerName)) {
                    if (Util.isChinese()){
                        callerName = c.getString(c.getColumnIndex("lastName")) + " " + c.getString(c.getColumnIndex("firstName"));
                    } else {
                        callerName = c.getString(c.getColumnIndex("firstName")) + " " + c.getString(c.getColumnIndex("lastName"));
                    }
                }
                c.close();
            } else {
                projection = new String[] { "notAddedFirstName", "notAddedLastName", "notAddedNumber" };
                c = resolver.query(NotAddedContactsProvider.URI, projection, NotAddedContactsProvider.Columns.NUMBER + "=?", new String[]{callerNumber}, null);
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    if (Util.isChinese()){
                        callerName = c.getString(c.getColumnIndex("notAddedLastName")) + " " + c.getString(c.getColumnIndex("notAddedFirstName"));
                    } else {
                        callerName = c.getString(c.getColumnIndex("notAddedFirstName")) + " " + c.getString(c.getColumnIndex("notAddedLastName"));
                    }
                    c.close();
                }
            }
        }

        // A blank line, a timestamp and the caller number go to the call log file before the UI is
        // built, marking where this call's entries begin.
        FreeFlyApplication.getInstance().writeCallLogToFile("\n");
        FreeFlyApplication.getInstance().writeCallLogToFile(FreeFlyApplication.getInstance().getCurrentTime());
        FreeFlyApplication.getInstance().writeCallLogToFile("We received push for Incoming Call from " + callerNumber);

        initUi();
        initListeners();
        // The hardware volume keys adjust the ring stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_RING);
        // Only when no local name was found is the name fetched in the background.
        if (TextUtils.isEmpty(callerName)){
            getCallerName(callerNumber);
        }
        // The avatar text is derived from callerName as it stands now, before any background
        // download has finished.
        callerImage.setText(Util.getAvatarNameByName(callerName, false));
        callerImage.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

        // Close the incoming call screen if the call is not answered in time
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                finish();
                return false;
            }
        });
        // After 50 seconds the screen finishes on its own; unless a button was pressed,
        // isMissingCall is still true, so onDestroy records a missed call.
        handler.sendEmptyMessageDelayed(0, 50000L);

        NotificationSettingsUtil.startNotification(this, INCOMING_CALL_STATE, callerNumber, callerName);
    }

    private void sendLogToServerAsCallee(String answerDate){

        CallLog callLog = new CallLog(CallLogUtils.getTimeForLog(), callerNumber,
                FreeFlyApplication.getInstance().getProfile().getNumber(), "callee", answerDate,
                FreeFlyApplication.getInstance().getSipService().getSessionId(),
                FreeFlyApplication.getInstance().getSipService().getLocalIP(), "");
        callLog.sendCallLog(this, callLog);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One second after each resume, this check runs once.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // isRunning is false only after onDestroy, so this branch runs only if the screen
                // was destroyed within that second while the call was still unanswered. It calls
                // cancelUnnecessaryNotification, deletes the missed-call row onDestroy just wrote,
                // and relaunches the ringing screen with the same number and session id.
                if (isMissingCall && !isRunning){
                    NotificationSettingsUtil.cancelUnnecessaryNotification(IncomingCallActivity.this);
                    dellLastInsertCell();
                    Intent i = new Intent(IncomingCallActivity.this, IncomingCallActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // NO_HISTORY keeps the relaunched screen out of the back stack once the user
                    // leaves it.
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.putExtra("ff_extra_caller_number", callerNumber);
                    i.putExtra("ff_extra_session_id", sessionId);

                    startActivity(i);
                }
                return false;
            }
        });

        handler.sendEmptyMessageDelayed(0, 1000);
    }

    private void initUi() {
        number = (TextView) findViewById(R.id.numberTv);
        name = (TextView) findViewById(R.id.nameTv);
        accept = (Button) findViewById(R.id.acceptCallBtn);
        decline = (Button) findViewById(R.id.declineCallBtn);
        callerImage = (RoundImageLayout) findViewById(R.id.callerImage);
        number.setText(callerNumber);
        name.setText(callerName);

        // The avatar comes from the file path Util.getContactAvatarPath returns for the number;
        // this is skipped for a null or empty number.
        if(!TextUtils.isEmpty(callerNumber)){
            File newFile = Util.getContactAvatarPath(callerNumber);
            Uri imageUri = Uri.fromFile(newFile);
            callerImage.getImageView().setImageURI(imageUri);
        }
    }

    private void initListeners() {
        accept.setOnClickListener(this);
        decline.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Any click, accept or decline, marks the call as not missed before anything can fail, so
        // failed answers are not recorded as missed either.
        isMissingCall = false;
        int viewId = view.getId();
        Line tempSession = FreeFlyApplication.getInstance().getSipService().findSessionByIndex(1);

        Log.d("DevTrace","tempSession "+tempSession);

        if (tempSession == null || !tempSession.getTryToConnectState()) {
            if (tempSession != null) {
                FreeFlyApplication.getInstance().getSipService().getPortSIPSDK().rejectCall(tempSession.getSessionId(), 486);
                tempSession.reset();
            }

            tempSession = FreeFlyApplication.getInstance().getSipService().findSessionByIndex(0);
        }


        Log.d("DevTrace","tempSession "+tempSession);




        if (viewId == R.id.acceptCallBtn) {
            DeveloperUtils.michaelLog("IncominCallActivity onClick() acceptCallBtn");
            Log.e("IncomingCall",  "IncomingCallActivity onClick() acceptCallBtn");
            FreeFlyApplication.getInstance().writeCallLogToFile("We pushed AcceptCall button on Incoming call");


            // Answering needs a line already in the connecting state; its flags, the
            // call-in-progress state and the number to accept are all set before answerCall.
            if (tempSession != null && tempSession.getTryToConnectState()){
                Log.d("DevTrace","IncomingCallActivity isInviteIncoming true");
                tempSession.setSessionId(tempSession.getSessionId());
                Log.e("IncomingCall",  "IncomingCallActivity } else { tempSession.setSessionId(tempSession.getSessionId());");
                tempSession.setRecvCallState(false);
                tempSession.setSessionState(true);
                FreeFlyApplication.getInstance().getSipService().setCallInProgress(true);
                FreeFlyApplication.getInstance().getSipService().setNumberToAccept(callerNumber);
                int rt = sdk.answerCall(tempSession.getSessionId(), false);
                Log.e("IncomingCall",  "IncomingCallActivity sdk.answerCall()");
                // A nonzero result resets the line. For -60024 the accept button is clicked again,
                // repeating line selection and the answer attempt. For -60030 the audio-channel
                // error is shown. Any other code appears in a toast with its number, and the
                // screen closes.
                if (rt != 0) {
                    tempSession.reset();
                    if (rt == -60024){
                        Log.e("IncomingCall",  "IncomingCallActivity if (rt == -60024)");
                        Log.d("DevTrace","IncomingCallActivity Call not answered, status - " + rt);
                        accept.performClick();
                        return;
                    } else if (rt == -60030){
                        Log.e("IncomingCall",  "IncomingCallActivity if (rt == -60030)");
                        Toast.makeText(this, this.getString(R.string.error_failed_to_create_audio_channel), Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    Toast.makeText(this, "Call not answered, status - " + rt, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                } else {
                    Log.e("IncomingCall",  "IncomingCallActivity if (rt == 0) setCurrentLine(tempSession) tempSession = " + tempSession);
                    // On success the answered line becomes the SIP service's current line before
                    // CallActivity starts.
                    FreeFlyApplication.getInstance().getSipService().setCurrentLine(tempSession);
                }
            } else {
                // Without a connecting line, the SDK is initialized and registered with the server
                // again, and the caller number is stored through setNumberToAccept; a failure at
                // either step shows an error and closes the screen.
                int result = ((FreeFlyApplication) getApplication()).getSipService().initializeSDK();
                Log.e("IncomingCall",  "IncomingCallActivity if (tempSession == null || !tempSession.getTryToConnectState()) {");
                Log.e("IncomingCall",  "IncomingCallActivity initializeSDK() result = " + result);
                DeveloperUtils.michaelLog("IncomingCallActivity onClick() acceptCallBtn initializeSDK() result = " + result);
                if(result != 0){
                    Toast.makeText(this, getString(R.string.error_unsuccessful_sdk_initialization), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                FreeFlyApplication.getInstance().getSipService().setNumberToAccept(callerNumber);
                result = sdk.registerServer(100, 3);
                Log.e("IncomingCall",  "IncomingCallActivity sdk.registerServer(100, 3) result = " + result);
                DeveloperUtils.michaelLog("IncomingCallActivity acceptCallBtn sdk.registerServer(100, 3) result = " + result);
                if (result != 0) {
                    Toast.makeText(this, getString(R.string.error_unsuccessful_registration_on_server), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
            // Both accept paths that did not return end here; since isMissingCall and
            // isIncomingCall are then both false, onDestroy writes no history row.
            Intent i = new Intent(this, CallActivity.class);
            i.putExtra("ff_extra_caller_number", callerNumber);
            i.putExtra("ff_is_incoming_call", true);
            startActivity(i);
            finish();
        } else if (viewId == R.id.declineCallBtn) {
            // Marks the call for an INCOMING_CALL_STATE row in onDestroy; the chosen line is
            // rejected with 486 and reset.
            isIncomingCall = true;
            FreeFlyApplication.getInstance().getSipService().getPortSIPSDK().rejectCall(tempSession.getSessionId(), 486);
            tempSession.reset();
            finish();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(OnInviteClosedEvent event) {
        Log.e("IncomingCall",  "IncomingCallActivity OnInviteClosedEvent");
        DeveloperUtils.michaelLog("IncomingCallActivity OnInviteClosedEvent() isSecondLineCalling() = " +  FreeFlyApplication.getInstance().getSipService().isSecondLineCalling());
        if (!FreeFlyApplication.getInstance().getSipService().isSecondLineCalling()){
            Log.e("IncomingCall",  "IncomingCallActivity if (!FreeFlyApplication.getInstance().isSecondLineCalling()) {");
            Log.e("IncomingCall",  "IncomingCallActivity sdk.unRegisterServer();");
            DeveloperUtils.michaelLog("IncomingCallActivity OnInviteClosedEvent() sdk.unRegisterServer();");
            Log.e("IncomingCall",  "IncomingCallActivity finish();");
            finish();
            DeveloperUtils.michaelLog("IncomingCallActivity OnInviteClosedEvent() finish();");
        }
    }

     /**
      * Returns true when ContactsProvider holds at least one row with this number.
      */
     private boolean isNumberInContactList(String number){
        ContentResolver mContentResolver = getContentResolver();
        String[] CONTACTS_PROJECTION = new String[] {"number"};
        String selection = ContactsProvider.Columns.NUMBER + "=?";
        String[] selectionArgs = new String[] { number };
        Cursor cursor = mContentResolver.query(ContactsProvider.URI,
                CONTACTS_PROJECTION, selection, selectionArgs, null);

        return cursor.getCount() == 0 ? false : true;
    }

    /**
     * Same check against the not-added contacts table.
     */
    private boolean isNumberInNotAddedContactList(String number){
        ContentResolver mContentResolver = getContentResolver();
        String[] CONTACTS_PROJECTION = new String[] {"notAddedNumber"};
        String selection = NotAddedContactsProvider.Columns.NUMBER + "=?";
        String[] selectionArgs = new String[] { number };
        Cursor cursor = mContentResolver.query(NotAddedContactsProvider.URI,
                CONTACTS_PROJECTION, selection, selectionArgs, null);

        return cursor.getCount() == 0 ? false : true;
    }

    /**
     * Asks NotAddedContactsService to fetch details for a number found in neither table.
     */
    private void downloadContactInfo(String number){
        Intent intent = new Intent(this, NotAddedContactsService.class);
        intent.putExtra("ff_extra_contact_number", number);
        startService(intent);
    }


    /**
     * Builds the history row: state 1 maps to INCOMING_CALL_CODE, 2 to MISSING_CALL_CODE and
     * anything else to 0. For example, MISSING_CALL_STATE gives status_code MISSING_CALL_CODE,
     * call_date from currentStartCallDate and userId from the current profile.
     */
    private ContentValues getValuesToInsert(int state) {
        ContentValues cv = new ContentValues();
        int callState = 0;
        switch (state) {
            case INCOMING_CALL_STATE:
                callState = HistoryCallCell.INCOMING_CALL_CODE;
                break;
            case MISSING_CALL_STATE:
                callState = HistoryCallCell.MISSING_CALL_CODE;
                break;
            default:
                break;
        }

        // duration holds whatever "00:00" parses to under the mm:ss pattern, and stays 0 if
        // parsing fails.
        long duration = 0;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
            duration = sdf.parse("00:00").getTime();
        } catch (ParseException pe) {}
        long dateLong = currentStartCallDate.getTime();

        Profile profile = FreeFlyApplication.getInstance().getProfile();
        cv.put("contact_number", callerNumber);
        cv.put("status_code", callState);
        cv.put("call_duration", duration);
        cv.put("call_date", dateLong);
        cv.put("userId", profile.getId());

        // A number found in neither table starts a background contact download, and this happens
        // each time a row is built.
        if (!isNumberInContactList(callerNumber) && !isNumberInNotAddedContactList(callerNumber)){
            downloadContactInfo(callerNumber);
        }

        return cv;
    }


    /**
     * Deletes the newest missed-call row for this number dated within the last 10 seconds; this is
     * how the relaunch in onResume undoes the row the destroyed screen wrote.
     */
    private void dellLastInsertCell(){

        Cursor lastMisingCallCursor = getContentResolver().query(HistoryRecordsProvider.URI,
                new String[] {
                        "_id",
                        "call_date"},
                HistoryRecordsProvider.Columns.CONTACT_NUMBER + " =? AND " +
                        HistoryRecordsProvider.Columns.STATUS_CODE + " =? AND " +
                        HistoryRecordsProvider.Columns.DATE + " >= " + (new Date().getTime() - 10000),
                new String[] {
                        callerNumber,
                        String.valueOf(HistoryCallCell.MISSING_CALL_CODE)},null);

        if (lastMisingCallCursor.getCount() != 0){
            int id;
            lastMisingCallCursor.moveToFirst();
            id = lastMisingCallCursor.getInt(lastMisingCallCursor.getColumnIndex("_id"));
            // With several matches the loop keeps the id of the largest call_date; e.g. rows dated
            // now-8000 and now-3000 leave the id of the second.
            if (lastMisingCallCursor.getCount() > 1){
                long maxDate = lastMisingCallCursor.getLong(lastMisingCallCursor.getColumnIndex("call_date"));
                while (lastMisingCallCursor.moveToNext()){
                    long callDate = lastMisingCallCursor.getLong(lastMisingCallCursor.getColumnIndex("call_date"));
                    if (maxDate < callDate){
                        maxDate = callDate;
                        id = lastMisingCallCursor.getInt(lastMisingCallCursor.getColumnIndex("_id"));
                    }
                }
            }

            if (id != -1){
                getContentResolver().delete(HistoryRecordsProvider.URI,
                        HistoryRecordsProvider.Columns._ID + " =? ",
                        new String[] {String.valueOf(id)});
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        NotificationSettingsUtil.stopPlaySound();
        NotificationSettingsUtil.stopVibrate();
        isRunning = false;
        short callState = 0;
        // Missed calls get a missed-call notification and a MISSING_CALL_STATE row, declined calls
        // stop the incoming notification and get an INCOMING_CALL_STATE row, and answered calls
        // only stop the notification.
        if (isMissingCall) {
            NotificationSettingsUtil.startNotification(this, MISSING_CALL_STATE, callerNumber, callerName);
            callState = MISSING_CALL_STATE;
        } else {
            NotificationSettingsUtil.stopIncomingCallNotification(this);
            if (isIncomingCall){
                callState = INCOMING_CALL_STATE;
            }
        }

        if (callState != 0) {
            getContentResolver().insert(HistoryRecordsProvider.URI, getValuesToInsert(callState));
        }
        // The avatar bitmap is recycled and detached from the image view when the screen closes.
        BitmapDrawable bd = (BitmapDrawable) callerImage.getDrawable();
        if (bd != null){
            bd.getBitmap().recycle();
            callerImage.getImageView().setImageBitmap(null);
        }
        FreeFlyApplication.getInstance().stopUnregisterHandler(true);
        // Ends the EventBus registration made in onCreate, so no invite-closed events reach a
        // destroyed screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * DownloadNameTask receives the name view and avatar so it can fill them in once the name
     * arrives.
     */
    private void getCallerName(String number) {
        DownloadNameTask downloadNameTask = new DownloadNameTask(this, name, callerImage);
        downloadNameTask.execute(number);
    }
}
