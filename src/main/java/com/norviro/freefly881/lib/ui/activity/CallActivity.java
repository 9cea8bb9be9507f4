/*
 * Runs the screen for one SIP call, or two, through the PortSIP SDK held by the app's SIP service.
 * onCreate reads the intent extras to tell an outgoing call from an incoming one, shows the
 * contact's name and avatar, and dials only when the call is outgoing. Call progress arrives as
 * EventBus events handled on the main thread (ringing, connected, closed, failure, second line);
 * these update the status text, start the timer and automatic recording, or close the screen. The
 * SIP service's two line slots, 0 and 1, hold the calls, and currentLine with currentLineIndex
 * mark the one the buttons act on. A second incoming call shows an IncomingFragment whose choices
 * move calls between slots, and onDestroy writes a history row and sends a call report to the
 * server.
 */
package com.norviro.freefly881.lib.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.CallLog;
import com.norviro.freefly881.lib.data.model.HistoryCallCell;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.requests.user.SendCallReportRequest;
import com.norviro.freefly881.lib.services.SipService;
import com.norviro.freefly881.lib.sqlite.CallRecordContactsProvider;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.sqlite.NotAddedContactsProvider;
import com.norviro.freefly881.lib.sync.DownloadNameTask;
import com.norviro.freefly881.lib.ui.fragment.IncomingFragment;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.CallLogUtils;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.GeneralSettingsUtil;
import com.norviro.freefly881.lib.utils.Util;
import com.portsip.Line;
import com.portsip.PortSipSdk;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Acts as the click listener for all five call buttons and as the receiver that the call report
 * request is handed in sendCallDataToServer.
 */
public class CallActivity extends Activity implements OnClickListener, RestAPIResultReceiver.Receiver {

    private static final String TAG = CallActivity.class.getSimpleName();

    /**
     * The two values of callState; getValuesToInsert maps them to history codes and swapTimer uses
     * them to pick a layout for the timer and status texts.
     */
    private static final short OUTCOMING_CALL_STATE = 1;
    private static final short INCOMING_CALL_STATE = 2;

    /**
     * View fields are looked up once in initUi and must not be used before it runs.
     */
    private TextView timerView;
    private TextView statusView;
    private RoundImageLayout contactImageView;
    private TextView contactNameView;
    private TextView contactNumberView;
    private ToggleButton holdButton;
    private ToggleButton muteButton;
    private ToggleButton loudSpeakerButton;
    private ToggleButton recordButton;
    private Button endCallButton;
    /**
     * Created anew by showIncomingCallFragment for each second call and not cleared when hidden,
     * so the end-call and closed handlers can still read the second caller's number from it.
     */
    private IncomingFragment incomingCall;

    /**
     * Set in onCreate from the SIP service; every call control here (dial, hold, mute, speaker,
     * record, answer, reject, statistics) goes through it.
     */
    PortSipSdk sdk;

    /**
     * The slot whose call the buttons act on; it starts as slot 0 and moves to the other slot when
     * a second call is answered or the active call ends.
     */
    private Line currentLine;
    /**
     * Session of the dialled call, replaced by the id in the connected event; recording and
     * statistics use this field, not currentLine's session.
     */
    private long sessionId;

    /**
     * Null until the first connect, and replaced by a new Handler on each connect in
     * startTimerThreat.
     */
    Handler timerHandler;

    private String callNumber;
    private String callName;

    private boolean isLoudSpeakerOn;
    private boolean isMutted;

    /**
     * uptimeMillis at the last connect; updateTimerThread measures the elapsed call time from it.
     */
    private long startTime;
    /**
     * Set at the first connect; getValuesToInsert reads the timer text as a duration only when
     * this is true, and otherwise stores zero.
     */
    private boolean isTimerStarted;
    private WakeLock wakeLock;

    private boolean isRecording;
    /**
     * Folder and base name of the recording in progress; stopRecordCall joins them, adds ".wav"
     * and appends the result to callRecordFileNameToStoreInDB, which therefore lists every
     * recording of the call, separated by commas.
     */
    private String recordFileName;
    private String recordFilePath;
    private String callRecordFileNameToStoreInDB;

    /**
     * Filled only by getCallStatistics, for the log written when end call is pressed.
     */
    private int currentPacketLossRate, averageJitterMs, maxJitterMs, discardedPackets, bytesSent,
            bytesReceived, bitRateSent, bitRateReceived;

    /**
     * Starts as outgoing; onCreate changes it to incoming from the extra, and onDestroy stores the
     * matching history code.
     */
    private short callState = OUTCOMING_CALL_STATE;
    
    /**
     * Set when the activity object is built, so the history row and the server report carry the
     * time the screen opened, not the time the call connected.
     */
    private Date currentStartCallDate = new Date();

    /**
     * True while the panel for a second call is shown; the end-call and closed handlers then move
     * to the other slot instead of closing.
     */
    private boolean isSecondLine;

    /**
     * Always 0 or 1; the other slot is always found as currentLineIndex == 0 ? 1 : 0, so every
     * switch of line must flip this too.
     */
    private int currentLineIndex = 0;
    /**
     * Set by clear1stLineUI when the first call ends while a second is still ringing; then
     * rejecting or hanging up from the panel closes the screen, because no call would remain.
     */
    private boolean is1stCallEnded;

    /**
     * Chosen from the intent; at connect it decides whether isStartRecordCall or the outgoing
     * branch does the automatic recording.
     */
    private boolean isIncomingCall;

    /**
     * Set by the first end-call press on an incoming call that has not connected; the connect
     * handler then ends the call at once.
     */
    private boolean isHungUp = false;

    /**
     * Writes the elapsed time as mm:ss, then reposts itself one second later; for example 125000
     * ms gives secs 125, mins 2 and secs 5, shown as 02:05. Minutes do not wrap at 60, so a
     * 61-minute call shows 61:00, and timeSwapBuff stays 0, so updatedTime always equals the
     * elapsed time.
     */
    private Runnable updateTimerThread = new Runnable() {

        long timeInMilliseconds = 0L;
        long updatedTime = 0L;
        long timeSwapBuff = 0L;

        @Override
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;

            timerView.setText("" + String.format("%02d", mins) + ":" + String.format("%02d", secs));
            timerHandler.postDelayed(this, 1000);
        }
    };

    // proximity screen-off level; kept if the reflective lookup below fails
    private int wakeLockLevel = 32;
    /**
     * Last known orientation when the layout is not locked to portrait; onConfigurationChanged
     * resizes the controls only when this value flips.
     */
    private boolean isTabletLandscape = false;
    
    /**
     * True only when the contact-number extra is present; it makes onCreate dial and makes call
     * logs use the caller form.
     */
    private boolean isCaller = false;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_call);

          // Marks the SIP service as busy with a call; closeActivity clears the mark.
          FreeFlyApplication.getInstance().getSipService().setCallInProgress(true);

        // The portrait_only resource locks the screen to portrait; otherwise the starting
        // orientation is recorded so that later changes can be detected.
        if(getResources().getBoolean(R.bool.portrait_only)){
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            
            int orientation = getResources().getConfiguration().orientation;
            if(orientation==Configuration.ORIENTATION_LANDSCAPE) isTabletLandscape = true;           
        }

        sdk = ((FreeFlyApplication) getApplication()).getSipService().getPortSIPSDK();
        // Slot 0 is taken as the first call's line for both outgoing and incoming calls.
        currentLine = FreeFlyApplication.getInstance().getSipService().findSessionByIndex(0);

        // setting that we have call
        currentLine.setTryToConnectState(true);
        Log.e("IncomingCall", TAG + " setTryToConnectState(true)");

        // initUi must run before initListeners and fillData, since both use the views it finds.
        initUi();
        initListeners();

        // ff_extra_contact_number means an outgoing call, dialled once fillData has shown
        // "connecting", so that "calling" follows it. ff_extra_caller_number and
        // ff_is_incoming_call describe an incoming one, and the latter switches the history
        // state.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("ff_extra_contact_number")) {
            callNumber = bundle.getString("ff_extra_contact_number");
            isCaller = true;
        }

        // When both number extras are present, the caller number wins, because it is read second.
        if (bundle != null && bundle.containsKey("ff_extra_caller_number")) {
            callNumber = bundle.getString("ff_extra_caller_number");
        }
        if (bundle != null && bundle.containsKey("ff_is_incoming_call") && bundle.getBoolean("ff_is_incoming_call") == true) {
            callState = INCOMING_CALL_STATE;
            isIncomingCall = true;
        }

        // A number that is neither a saved contact nor in the table of numbers not added starts a
        // contact info download; fillData may still find no name and then starts a name download
        // too.
        if(!Util.isNumberInDB(this, callNumber)){
            if(!Util.isNumberNotAdded(this, callNumber)){
                Util.downloadContactInfo(this, callNumber);
            }
        }

        fillData();
        // An incoming call is not dialled here; the screen only waits for the SIP service's
        // events.
        if (isCaller) {
            initCall();
        }
        
        try {
            // registerSticky also delivers events posted before this call, such as a connect that
            // already happened, and each handler removes its sticky event so it is not delivered
            // again; a failure here is only printed, leaving the screen without call events.
            EventBus.getDefault().registerSticky(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            wakeLockLevel = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable t) {
        }

        // The wake lock is acquired in onResume and released in onPause, so it is held only while
        // the call screen is in the foreground.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(wakeLockLevel, getLocalClassName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
        Log.e("Lock", "CallActivity: wakeLock's been acquired in onResume()");
    }


    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
        Log.e("Lock", "CallActivity: wakeLock's been released in onPause()");
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // A layout locked to portrait never needs resizing.
        if(getResources().getBoolean(R.bool.portrait_only)) return;

        int currentOrientation = getResources().getConfiguration().orientation;
        boolean isChange = false;
        
        if(currentOrientation==Configuration.ORIENTATION_LANDSCAPE){
            if(!isTabletLandscape){
                isChange = true;
                isTabletLandscape = true;
            }
        }else{
            if(isTabletLandscape){
                isChange = true;
                isTabletLandscape = false;
            }
        }
        
        // Landscape gets the smaller sizes that are also used while a second call is shown, and
        // portrait gets the normal sizes, even when no second call is present.
        if(isChange) changeImageButtonSizeByIncomingCall(isTabletLandscape);
        
    }

    private void initUi() {
        timerView = (TextView) findViewById(R.id.timer_text_view);
        statusView = (TextView) findViewById(R.id.status_text_view);

        contactImageView = (RoundImageLayout) findViewById(R.id.contact_image);
        contactNameView = (TextView) findViewById(R.id.contact_name);
        contactNumberView = (TextView) findViewById(R.id.contact_number);

        holdButton = (ToggleButton) findViewById(R.id.holdBtn);
        muteButton = (ToggleButton) findViewById(R.id.muteBtn);
        loudSpeakerButton = (ToggleButton) findViewById(R.id.loudSpeakerBtn);
        recordButton = (ToggleButton) findViewById(R.id.record_button);
        endCallButton = (Button) findViewById(R.id.end_call_button);

        // Record and hold need a live session, so they stay disabled until the connected event
        // enables them.
        recordButton.setEnabled(false);
        holdButton.setEnabled(false);

    }

    private void initListeners() {

        holdButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        loudSpeakerButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        endCallButton.setOnClickListener(this);
    }

    /**
     * Looks up the display name by number: first in the contacts table, using displayed_name or,
     * if that is empty, first and last name; then in the table of numbers not added; otherwise the
     * name is empty and a download is started. It then shows the avatar file, the initials, the
     * number and "connecting".
     */
    private void fillData() {

        // fillData runs each time a call becomes the active one, so the ended flag of the first
        // call is cleared for the new call.
        is1stCallEnded = false;

        if (callNumber != null) {
            ContentResolver resolver = getContentResolver();
            String selection = "number=?";
            String[] selectionArgs = {callNumber};

            String[] projection = new String[]{"firstName", "lastName",
                    "displayed_name", "number"};

            Cursor c = resolver.query(ContactsProvider.URI, projection,
                    selection, selectionArgs, null);
            // Only the first row for the number is used; further rows with the same number are
            // ignored.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                callName = c.getString(c.getColumnIndex("displayed_name"));
                if (TextUtils.isEmpty(callName)) {
                    // Under a Chinese locale the last name comes first: firstName Wei and lastName
                    // Zhang give "Zhang Wei", otherwise "Wei Zhang".
                    if(Util.isChinese()){
                        callName = c.getString(c.getColumnIndex("lastName")) + " "
                                + c.getString(c.getColumnIndex("firstName"));
                    }else{
                        callName = c.getString(c.getColumnIndex("firstName")) + " "
                                + c.getString(c.getColumnIndex("lastName"));
                    }
                }
                c.close();
            } else {
                String[] titleProjection = new String[]{"notAddedFirstName", "notAddedLastName",
                        "notAddedNumber"};

                Cursor notAddedCursor = resolver.query(NotAddedContactsProvider.URI, titleProjection,
                        "notAddedNumber=?",
                        new String[]{callNumber}, null);
                if (notAddedCursor != null && notAddedCursor.getCount() > 0) {
                    notAddedCursor.moveToFirst();

                    if(Util.isChinese()){
                        callName = notAddedCursor.getString(notAddedCursor.getColumnIndex("notAddedLastName")) + " "
                                + notAddedCursor.getString(notAddedCursor.getColumnIndex("notAddedFirstName"));
                    }else{
                        callName = notAddedCursor.getString(notAddedCursor.getColumnIndex("notAddedFirstName")) + " "
                                + notAddedCursor.getString(notAddedCursor.getColumnIndex("notAddedLastName"));
                    }
                    notAddedCursor.close();
                } else {
                    callName = "";
                }
            }

            // DownloadNameTask gets the name and image views so it can fill them itself when the
            // download finishes.
            if(TextUtils.isEmpty(callName)) getCallerName(callNumber);

            // The avatar is read from a per-number file path, and the initials from the name are
            // drawn over it at 50 sp.
            File newFile = Util.getContactAvatarPath(callNumber);
            Uri imageUri = Uri.fromFile(newFile);
            contactImageView.getImageView().setImageURI(imageUri);
            contactImageView.setText(Util.getAvatarNameByName(callName, false));
            contactImageView.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
        }

        // Number and name are set even when callNumber is null, in which case callName keeps its
        // earlier value.
        contactNumberView.setText(callNumber);
        contactNameView.setText(Util.checkNameByCountry(callName));
        // Every call starts at "connecting"; initCall replaces it with "calling" at once for a
        // call that dials successfully.
        statusView.setText(getString(R.string.connecting));
    }

    /**
     * Writes a marker to the app's call log file and dials through the SDK. A positive session id
     * shows "calling", starts the quiet ring-back tone, and stores the session on slot 0 as the
     * active current line of the SIP service. A zero or negative id means dialling failed, and the
     * screen unsubscribes and closes.
     */
    private void initCall() {
        DeveloperUtils.michaelLog();

        DeveloperUtils.michaelLog("initCall " + callNumber);

        FreeFlyApplication.getInstance().writeCallLogToFile("\n");
        FreeFlyApplication.getInstance().writeCallLogToFile(FreeFlyApplication.getInstance().getCurrentTime());
        FreeFlyApplication.getInstance().writeCallLogToFile("We initiate Call to number " + callNumber);
        sessionId = sdk.call(callNumber, true, true);
        DeveloperUtils.michaelLog("initCall sessionId = " + sessionId);
        if (sessionId <= 0) {
            DeveloperUtils.michaelLog("EXCEPTION");
            EventBus.getDefault().unregister(this);
            closeActivity();
            return;
        }
        statusView.setText(getString(R.string.calling));
        FreeFlyApplication.getInstance().getSipService().startSilentToneGenerator();
        currentLine.setSessionId(sessionId);
        currentLine.setSessionState(true);
        FreeFlyApplication.getInstance().getSipService().setCurrentLine(currentLine);
    }

    /**
     * Scans every call-record row of the signed-in profile and reports whether any stored number
     * equals the given one as text, so a number written with different formatting does not match;
     * a null cursor gives false.
     */
    private boolean isCurrentNumberInRecordList(String number) {
        boolean isCurrentNumberInDB = false;

        ContentResolver mContentResolver = getContentResolver();

        String[] PROJECTION_CALL_RECORD_LIST = new String[]{
                "number"
        };

        Profile profile = FreeFlyApplication.getInstance().getProfile();
        String userId = Integer.toString(profile.getId());
        String selection = "userId=?";
        String[] selectionArgs = {userId};

        Cursor callRecordCursor = mContentResolver.query(CallRecordContactsProvider.URI, PROJECTION_CALL_RECORD_LIST, selection, selectionArgs, null);

        if (callRecordCursor != null) {
            while (callRecordCursor.moveToNext()) {
                String contactNumber = callRecordCursor.getString(0);
                if (contactNumber.equals(number)) {
                    isCurrentNumberInDB = true;
                }
            }
            callRecordCursor.close();
        }

        return isCurrentNumberInDB;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Hold and unhold use the line's own hold flag; hold is sent only while the line's session
        // is active, so pressing before connect changes nothing.
        if (id == R.id.holdBtn) {

            if (currentLine.getHoldState()) {
                sdk.unHold(currentLine.getSessionId());
                currentLine.setHoldState(false);
            } else if (currentLine.getSessionState()) {
                sdk.hold(currentLine.getSessionId());
                currentLine.setHoldState(true);
            }
        } else if (id == R.id.muteBtn) {
            // The flag is flipped and applied; closeActivity and onDestroy unmute, so the
            // microphone is not left muted after the call.
            isMutted = isMutted ? false : true;
            sdk.muteMicrophone(isMutted);
        } else if (id == R.id.loudSpeakerBtn) {

            // The speaker choice goes both to the SIP service and to the SDK.
            isLoudSpeakerOn = !isLoudSpeakerOn;

            if (isLoudSpeakerOn) {
                FreeFlyApplication.getInstance().getSipService().setSpeakerOn(true);
            } else {
                FreeFlyApplication.getInstance().getSipService().setSpeakerOn(false);
            }
            sdk.setLoudspeakerStatus(isLoudSpeakerOn);

            // Before connect, the ring-back tone is swapped between its loud and quiet forms to
            // follow the speaker; after connect, only the waiting tone of a ringing second call is
            // swapped.
            if (!isConnectionEstablished) {
                if (isLoudSpeakerOn) {
                    FreeFlyApplication.getInstance().getSipService().stopSilentToneGenerator();
                    FreeFlyApplication.getInstance().getSipService().startLoudToneGenerator();
                } else {
                    FreeFlyApplication.getInstance().getSipService().stopLoudToneGenerator();
                    FreeFlyApplication.getInstance().getSipService().startSilentToneGenerator();
                }

            } else {
                if (FreeFlyApplication.getInstance().getSipService().isSecondLineCalling()) {
                    if (isLoudSpeakerOn) {
                        FreeFlyApplication.getInstance().getSipService().stop2dLineSilentToneGenerator();
                        FreeFlyApplication.getInstance().getSipService().start2dLineLoudToneGenerator();
                    } else {
                        FreeFlyApplication.getInstance().getSipService().stop2dLineLoudToneGenerator();
                        FreeFlyApplication.getInstance().getSipService().start2dLineSilentToneGenerator();
                    }
                }
            }
        } else if (id == R.id.record_button) {
            // The toggle has already changed when onClick runs, so checked means start; each stop
            // adds the file to the list saved with the call history.
            if (recordButton.isChecked()) {
                startRecordCall();
            } else {
                stopRecordCall();
            }
        } else if (id == R.id.end_call_button) {

            // With a second call shown, the current call is hung up and the other slot, where -1
            // means empty, becomes current: a held call is resumed and the panel hidden, while a
            // ringing one leaves an idle first-call view. An active call is hung up, both slots
            // are reset and the screen closes; an outgoing call not yet active just closes; an
            // unconnected incoming call is flagged on the first press and closed on the second.
            Log.e("IncomingCall", TAG + " end_call_button()");
            FreeFlyApplication.getInstance().writeCallLogToFile("We pushed EndCall button in CallActivity");
            FreeFlyApplication.getInstance().writeCallLogToFile(getCallStatistics());
            FreeFlyApplication.getInstance().writeCallLogToFile("\n");

            DeveloperUtils.michaelLog(TAG + " endCallButton pressed");
            DeveloperUtils.michaelLog(TAG + " currentLine.getSessionState() = " + currentLine.getSessionState());

            // Sent before any branch, so every press reports client_hangup_pressed, including the
            // first press on an unconnected incoming call.
            checkCallerOrCallee("client_hangup_pressed", "");

            if (isSecondLine) {
                Log.e("IncomingCall", TAG + " isSecondLine");
                FreeFlyApplication.getInstance().getSipService().sdkHangUp(currentLine.getSessionId());
                Log.e("IncomingCall", TAG + " sdkHangUp(currentLine.getSessionId()");

                currentLine.reset();
                Log.e("IncomingCall", TAG + " currentLine.reset()");

                currentLine = FreeFlyApplication.getInstance().getSipService().findSessionByIndex(currentLineIndex == 0 ? 1 : 0);
                Log.e("IncomingCall", TAG + " currentLine = " + currentLine);
                DeveloperUtils.michaelLog("currentLine.getSessionId() - " + currentLine.getSessionId());
                if (currentLine.getSessionId() != -1L) {
                    currentLineIndex = currentLineIndex == 0 ? 1 : 0;
                    FreeFlyApplication.getInstance().getSipService().setCurrentLine(currentLine);
                    // callNumber takes the second caller's number from the panel, so the history
                    // row and logs name the call that continues.
                    callNumber = incomingCall.getCallerNumber();
                    currentLine.setSessionState(true);
                    currentLine.setHoldState(false);

                    if (incomingCall.inSecondLineHolded()) {
                        sdk.unHold(currentLine.getSessionId());
                        fillData();
                        statusView.setText(getString(R.string.active));
                        hideIncomingCallFragment();

                    } else {
                        // The second call is still ringing, so the screen shows the first call as
                        // ended and waits for the user to answer or reject from the panel.
                        clear1stLineUI();
                    }
                } else {
                    closeActivity();
                }

            } else if (currentLine.getSessionState()) {
                Log.e("IncomingCall", TAG + " else if (currentLine.getSessionState()");
                DeveloperUtils.michaelLog("end_call_button getSessionId: " + currentLine.getSessionId());
                int result = FreeFlyApplication.getInstance().getSipService().sdkHangUp(currentLine.getSessionId());
                DeveloperUtils.michaelLog(TAG + " onClick() sdk.hangUp() = " + result);
                // No call remains after this hang-up, so both slots are cleared.
                FreeFlyApplication.getInstance().getSipService().findSessionByIndex(0).reset();
                FreeFlyApplication.getInstance().getSipService().findSessionByIndex(1).reset();
                FreeFlyApplication.getInstance().getSipService().stopLoudToneGenerator();
                EventBus.getDefault().unregister(this);
                Log.e("IncomingCall", TAG + " closeActivity()");
                closeActivity();
            } else if (isCaller) {
                closeActivity();
            } else if (isHungUp) {
                // A second press leaves without waiting; a call that comes later rings anew.
                FreeFlyApplication.getInstance().getSipService().setNumberToAccept(null);
                closeActivity();
            } else {
                // The screen stays subscribed, so the connect handler can hang the call up.
                Log.d("Amizaar", "hang up once connected");
                isHungUp = true;
            }
        }
    }

    /**
     * Builds the history row: the state maps to a HistoryCallCell code, and an unknown state
     * stores 0. The duration comes from the timer text, or zero if the timer never started.
     * Building the row also sends the call report, so each call of this method sends one report;
     * onDestroy calls it once.
     */
    private ContentValues getValuesToInsert(int state) {
        ContentValues cv = new ContentValues();
        int callState = 0;
        switch (state) {
            case OUTCOMING_CALL_STATE: {
                callState = HistoryCallCell.OUTCOMING_CALL_CODE;
                break;
            }
            case INCOMING_CALL_STATE: {
                callState = HistoryCallCell.INCOMING_CALL_CODE;
                break;
            }
            default:
                break;
        }

        long duration = 0;
        try {
            if (isTimerStarted) {
                // The mm:ss text is parsed as a time of day on 1 Jan 1970 in the default zone, so
                // getTime gives the minutes and seconds minus the zone offset; in UTC+2, 02:05
                // gives 125000 − 7200000 ms. A parse failure leaves duration at 0.
                duration = new SimpleDateFormat("mm:ss").parse(timerView.getText().toString()).getTime();
            } else {
                duration = new SimpleDateFormat("mm:ss").parse("00:00").getTime();
            }
        } catch (ParseException e) {
        }
        long dateLong = currentStartCallDate.getTime();

        Profile profile = FreeFlyApplication.getInstance().getProfile();

        cv.put("contact_number", callNumber);
        cv.put("status_code", callState);
        cv.put("call_duration", duration);
        cv.put("call_date", dateLong);
        cv.put("records", callRecordFileNameToStoreInDB);
        // The userId links the row to the signed-in profile, the same key
        // isCurrentNumberInRecordList filters on.
        cv.put("userId", profile.getId());

        sendCallDataToServer(duration, callNumber, dateLong);

        return cv;
    }
    
    private void sendCallDataToServer(long duration, String target, long dateLong){
        
        // duration is the mm:ss text parsed as a local time of day; the zone offset turns it into
        // whole seconds, so 02:05 gives 125.
        int durationInt = (int) ((duration + TimeZone.getDefault().getOffset(duration)) / 1000);
        Date date = new Date(dateLong);

        // The start time is formatted in the device's default zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = dateFormat.format(date);

        // The receiver posts on a Handler built on the main thread, so results come back to
        // onReceiveResult on it.
        RestAPIResultReceiver mReceiver = new RestAPIResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, RestAPIService.class);
        intent.putExtra("receiver", mReceiver);
        // The request carries the whole seconds, the other party's number and the start time, and
        // runs in RestAPIService.
        intent.putExtra("request", new SendCallReportRequest(durationInt, target, dateString));
        startService(intent);
    }

    /**
     * Every result of the call report request is ignored.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
         switch (resultCode){
        }
    }

    /**
     * Moves the timer and status beside the avatar, takes the session of the other slot and shows
     * an IncomingFragment for it, then reacts to the user's four choices. tmpSession is read once
     * when the panel is created, so every choice acts on that session even after the lines swap.
     */
    private void showIncomingCallFragment(final String callNumber) {

        swapTimer(INCOMING_CALL_STATE);

        final long tmpSession = FreeFlyApplication.getInstance().getSipService().findSessionByIndex(currentLineIndex == 0 ? 1 : 0).getSessionId();

        String callerNumber = callNumber;

        String callerDisplayName = callNumber;

        incomingCall = new IncomingFragment(tmpSession, callerNumber, callerDisplayName);
        incomingCall.setOnIncomingCallStateListener(new IncomingFragment.IncomingCallStateInterface() {

            @Override
            public void newIncomingCallState(int state) {

                DeveloperUtils.michaelLog("tmpSession - " + tmpSession);

                switch (state) {

                    case IncomingFragment.INCOMING_STATE_REJECT_CALL: // reject the incoming call

                        Log.d("Amizaar", "incomingFragment.INCOMING_STATE_REJECT_CALL is1stCallEnded " + is1stCallEnded);
                        // Rejects with SIP 603 (Decline) and frees the slot; the panel is hidden
                        // while the first call lives, otherwise nothing remains and the screen
                        // closes.
                        sdk.rejectCall(tmpSession, 603);
                        Line sessionLine = FreeFlyApplication.getInstance().getSipService().findLineBySessionId(tmpSession);
                        if(sessionLine!=null) sessionLine.reset();
                        if (!is1stCallEnded) {
                            hideIncomingCallFragment();
                        } else {
                            closeActivity();
                        }
                        break;
                    case IncomingFragment.INCOMING_STATE_PAUSE_CALL: // hold the current call and answer the incoming one
                        sdk.hold(currentLine.getSessionId());
                        currentLine.setHoldState(true);
                        // The panel must show the first caller's number before callNumber is
                        // overwritten below, since after the swap it offers that held call.
                        swapIncomingCallFragment(CallActivity.this.callNumber);

                        // The answered call becomes current and the index flips; the panel stays
                        // so the user can later hang up the held call.
                        currentLine = FreeFlyApplication.getInstance().getSipService().findLineBySessionId(tmpSession);
                        FreeFlyApplication.getInstance().getSipService().setCurrentLine(currentLine);
                        currentLineIndex = currentLineIndex == 0 ? 1 : 0;
                        CallActivity.this.callNumber = callNumber;
                        currentLine.setSessionState(true);
                        DeveloperUtils.michaelLog("currentLine.getSessionId() - " + currentLine.getSessionId());

                        sdk.answerCall(currentLine.getSessionId(), false);
                        fillData();
                        break;
                    case IncomingFragment.INCOMING_STATE_HANGUP_CALL: // hang up the held call
                        Log.d("Amizaar", "incomingFragment.INCOMING_STATE_HANGUP_CALL is1stCallEnded "+is1stCallEnded);
                        // Hangs up whichever line is on hold; if no line is held, nothing happens
                        // and the panel stays.
                        Line topLine = FreeFlyApplication.getInstance().getSipService().findLineHolded();
                        if(topLine!=null) {
                            FreeFlyApplication.getInstance().getSipService().sdkHangUp(topLine.getSessionId());
                            topLine.reset();
                            if(!is1stCallEnded){
                                hideIncomingCallFragment();
                            }else {
                                closeActivity();
                            }
                        }
                        break;
                    case IncomingFragment.INCOMING_STATE_ANSWER_CALL: // end the current call and answer the incoming one
                        // While the first call lives it is hung up and the second session's line
                        // becomes current, and a missing line closes the screen. If the first call
                        // already ended, currentLine already points at the second slot, so the
                        // call is answered directly.
                        if (!is1stCallEnded) {

                            FreeFlyApplication.getInstance().getSipService().sdkHangUp(currentLine.getSessionId());
                            currentLine.reset();

                            currentLine = FreeFlyApplication.getInstance().getSipService().findLineBySessionId(tmpSession);
                            if (currentLine != null) {
                                FreeFlyApplication.getInstance().getSipService().setCurrentLine(currentLine);
                                currentLineIndex = currentLineIndex == 0 ? 1 : 0;
                                CallActivity.this.callNumber = callNumber;
                                currentLine.setSessionState(true);
                                DeveloperUtils.michaelLog("currentLine.getSessionId() - " + currentLine.getSessionId());
                            }else {
                                closeActivity();
                                break;
                            }

                        }
                        sdk.answerCall(currentLine.getSessionId(), false);
                        fillData();
                        hideIncomingCallFragment();
                        break;
                    default:
                        break;
                }

            }
        });

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter_from_top, R.anim.exit_to_top);
        // commitAllowingStateLoss lets the panel be added even after the activity's state was
        // saved, where commit would throw.
        ft.add(R.id.incoming_frame_fragment, incomingCall).commitAllowingStateLoss();

          if(isTabletLandscape) changeImageButtonSizeByIncomingCall(true);
          if (FreeFlyApplication.getInstance().screenHeight == 1776) {
            changeImageButtonSizeByIncomingCall(true);
          }

        // Shows the timer and status again after swapTimer hid them for the move.
        setTimerAndStatusVisibility(View.VISIBLE);

        // The flag is kept on both this screen and the SIP service; hideIncomingCallFragment
        // clears both.
        isSecondLine = true;
        FreeFlyApplication.getInstance().getSipService().setSecondLineCalling(true);
    }

    private void swapIncomingCallFragment(String callNumber){
        incomingCall.updateCallerNumber(callNumber);
    }

    /**
     * Gives the avatar and the four toggles new LinearLayout params with width and height from the
     * incoming-call dimensions or the normal ones.
     */
    private void changeImageButtonSizeByIncomingCall(boolean isIncomingCallStart){

        if(isIncomingCallStart){
            contactImageView.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.call_image_size_when_incoming_call),
                    (int)getResources().getDimension(R.dimen.call_image_size_when_incoming_call)));

            holdButton.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.call_image_button_size_when_incoming_call),
                    (int)getResources().getDimension(R.dimen.call_image_button_size_when_incoming_call)));
            muteButton.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.call_image_button_size_when_incoming_call),
                    (int)getResources().getDimension(R.dimen.call_image_button_size_when_incoming_call)));
            loudSpeakerButton.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.call_image_button_size_when_incoming_call),
                    (int)getResources().getDimension(R.dimen.call_image_button_size_when_incoming_call)));
            recordButton.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.call_image_button_size_when_incoming_call),
                    (int)getResources().getDimension(R.dimen.call_image_button_size_when_incoming_call)));

        }else{
            contactImageView.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.call_image_size),
                    (int)getResources().getDimension(R.dimen.call_image_size)));
            holdButton.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.call_image_button_size),
                    (int)getResources().getDimension(R.dimen.call_image_button_size)));
            muteButton.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.call_image_button_size),
                    (int)getResources().getDimension(R.dimen.call_image_button_size)));
            loudSpeakerButton.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.call_image_button_size),
                    (int)getResources().getDimension(R.dimen.call_image_button_size)));
            recordButton.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.call_image_button_size),
                    (int)getResources().getDimension(R.dimen.call_image_button_size)));
        }

    }

    /**
     * Slides the panel's frame out; when the animation ends it moves the timer back, removes the
     * fragment, restores control sizes and shows the frame again. The second-line flags are
     * cleared at once, not when the animation ends, and with no panel ever created only the flags
     * change.
     */
    private void hideIncomingCallFragment() {

        final View mainFragmentView = findViewById(R.id.incoming_frame_fragment);

        if (incomingCall != null) {
            Animation animation = AnimationUtils.loadAnimation(CallActivity.this, R.anim.exit_to_top);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation anim) {
                        mainFragmentView.setVisibility(View.INVISIBLE);
                        swapTimer(OUTCOMING_CALL_STATE);
                        try {
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.remove(incomingCall).commit();
                            changeImageButtonSizeByIncomingCall(false);
                            mainFragmentView.setVisibility(View.VISIBLE);
                            setTimerAndStatusVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                mainFragmentView.startAnimation(animation);
            }
        }
        isSecondLine = false;
        FreeFlyApplication.getInstance().getSipService().setSecondLineCalling(false);
    }

    /**
     * For a second call the timer sits left of the avatar and the status right of it, both full
     * width; otherwise the timer sits above the avatar and the status is right-aligned with a
     * margin. In both cases the timer is centred and the status is aligned to the timer's bottom
     * and the parent's right.
     */
    private void swapTimer(short state) {

        setTimerAndStatusVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams timerTextParams;
        RelativeLayout.LayoutParams statusTextParams;

        if (state == INCOMING_CALL_STATE) {
            timerTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            statusTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            timerTextParams.addRule(RelativeLayout.LEFT_OF, R.id.contact_image);
            statusTextParams.addRule(RelativeLayout.RIGHT_OF, R.id.contact_image);
        } else {
            timerTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            statusTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            timerTextParams.addRule(RelativeLayout.ABOVE, R.id.contact_image);
            statusTextParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
        }

        timerTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        statusTextParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.timer_text_view);
        statusTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        timerView.setLayoutParams(timerTextParams);
        statusView.setLayoutParams(statusTextParams);

    }

    /**
     * Showing always applies; hiding applies only before any second-call panel has been created.
     */
    private void setTimerAndStatusVisibility(int visibility) {
        if (visibility == View.VISIBLE || incomingCall == null) {
            timerView.setVisibility(visibility);
            statusView.setVisibility(visibility);
        }
    }


    /**
     * Restarts the count from zero on each connect event and replaces timerHandler, after stopping
     * the previous one's count.
     */
    private void startTimerThreat() {
        timerView.setText("00:00");
        isTimerStarted = true;
        // Counting starts from the connect, not from when the screen opened.
        startTime = SystemClock.uptimeMillis();
        if (timerHandler != null) {
            timerHandler.removeCallbacks(updateTimerThread);
        }
        timerHandler = new Handler();
        timerHandler.postDelayed(updateTimerThread, 0);
    }

    public void onEvent() {

    }

    /**
     * The call attempt failed; the sticky event is removed so a later call screen does not receive
     * it, and the screen closes.
     */
    public void onEventMainThread(OnInviteFailureEvent event) {
        DeveloperUtils.michaelLog("OnInviteFailureEvent");
        Log.e("IncomingCall", TAG + " OnInviteFailureEvent");
        EventBus.getDefault().removeStickyEvent(event);
        EventBus.getDefault().unregister(this);
        closeActivity();
    }

    /**
     * The other side ended a session. If it is the service's current line, a second call present
     * becomes current as in end call, otherwise both slots are reset and the screen closes. If it
     * is another session, the waiting second call ended, so its slot is reset and the panel
     * hidden.
     */
    public void onEventMainThread(IncomingCallActivity.OnInviteClosedEvent event) {
        DeveloperUtils.michaelLog("OnInviteClosedEvent");
        Log.e("IncomingCall", TAG + " IncomingCallActivity.OnInviteClosedEvent");
        EventBus.getDefault().removeStickyEvent(event);
        DeveloperUtils.michaelLog(TAG + " onEventMainThread() getCurrentLine().getSessionId() = " + FreeFlyApplication.getInstance().getSipService().getCurrentLine().getSessionId());
        DeveloperUtils.michaelLog(TAG + " onEventMainThread() event.getSessionId() = " + event.getSessionId());

        // Reported before checking which line ended, so a second caller hanging up is reported
        // too.
        checkCallerOrCallee("client_bye_received", "");

        if (FreeFlyApplication.getInstance().getSipService().getCurrentLine().getSessionId() == event.getSessionId()) {
            if (isSecondLine) {
                currentLine.reset();
                currentLine = FreeFlyApplication.getInstance().getSipService().findSessionByIndex(currentLineIndex == 0 ? 1 : 0);

                if (currentLine.getSessionId() != -1L) {
                    currentLineIndex = currentLineIndex == 0 ? 1 : 0;
                    FreeFlyApplication.getInstance().getSipService().setCurrentLine(currentLine);
                    callNumber = incomingCall.getCallerNumber();
                    currentLine.setSessionState(true);
                    currentLine.setHoldState(false);
                    if (incomingCall.inSecondLineHolded()) {
                        sdk.unHold(currentLine.getSessionId());
                        fillData();
                        statusView.setText(getString(R.string.active));
                        hideIncomingCallFragment();
                    } else {
                        clear1stLineUI();
                    }
                } else {
                    closeActivity();
                }
            } else {
                DeveloperUtils.michaelLog("OnInviteClosedEvent  } else1 {");
                Log.e("IncomingCall", TAG + " IncomingCallActivity.OnInviteClosedEvent");
                FreeFlyApplication.getInstance().getSipService().findSessionByIndex(0).reset();
                FreeFlyApplication.getInstance().getSipService().findSessionByIndex(1).reset();
                EventBus.getDefault().unregister(this);
                closeActivity();
            }
        } else {
            DeveloperUtils.michaelLog("OnInviteClosedEvent  } else2 {");
            FreeFlyApplication.getInstance().getSipService().findSessionByIndex(currentLineIndex == 0 ? 1 : 0).reset();
            hideIncomingCallFragment();
        }
    }

    private boolean isConnectionEstablished;

    /**
     * Marks the call connected, enables record and hold, shows "active" and starts the timer. The
     * session id is taken from the event, so recording uses the connected session. Numbers in the
     * record list start recording here: incoming calls through isStartRecordCall, outgoing calls
     * in the branch below.
     */
    public void onEventMainThread(OnInviteConnectedEvent event) {

        Log.e("IncomingCall", TAG + " OnInviteConnectedEvent");
        DeveloperUtils.michaelLog(TAG + " OnInviteConnectedEvent");
        DeveloperUtils.michaelLog(TAG + " OnInviteConnectedEvent isCallInProgress() = " + FreeFlyApplication.getInstance().getSipService().isCallInProgress());
        isConnectionEstablished = true;
        recordButton.setEnabled(true);
        holdButton.setEnabled(true);
        statusView.setText(getString(R.string.active));
        // A speaker choice made before connect is applied again now that audio is running.
        if (isLoudSpeakerOn) sdk.setLoudspeakerStatus(true);

        EventBus.getDefault().removeStickyEvent(event);
        sessionId = event.getSessionId();
        isStartRecordCall();

        startTimerThreat();

        if (!isIncomingCall) {
            if (isCurrentNumberInRecordList(callNumber)) {
                startRecordCall();
                if (isRecording) {
                    recordButton.setChecked(true);
                }
            }
        } else if (isHungUp){
                Log.e("IncomingCall", TAG + " else if (isHungUp){");
                Log.e("IncomingCall", TAG + " endCallButton.performClick()");
                // The session is now active, so the simulated press takes the hang-up branch,
                // which ends the call and closes the screen.
                endCallButton.performClick();
        }
        
        checkCallerOrCallee("client_call_started", "");
    }

    public void onEventMainThread(CallActivity.OnSecondLine event) {
        Log.e("IncomingCall", TAG + " OnSecondLine");
        DeveloperUtils.michaelLog("MainActivity onEventMainThread OnSecondLine");
        // The caller arrives as a SIP address; the text between "sip:" and "@" is kept, so
        // "<sip:12345@host>" gives 12345.
        String caller = event.getCaller();
        caller = caller.substring(caller.indexOf("sip:") + 4, caller.indexOf("@"));
        // A second call from the number already on the line is rejected with SIP 486 (Busy Here)
        // and its line slot is reset and its waiting tone stopped, so no incoming panel is shown for it.
        if (caller.equals(callNumber)) {
            // A local variable: only the other slot is rejected and reset, while the currentLine
            // field keeps the first call.
            Line currentLine = FreeFlyApplication.getInstance().getSipService().findSessionByIndex(currentLineIndex == 0 ? 1 : 0);
            sdk.rejectCall(currentLine.getSessionId(), 486);
            currentLine.reset();
            FreeFlyApplication.getInstance().getSipService().stop2dLineSilentToneGenerator();
            FreeFlyApplication.getInstance().getSipService().stop2dLineLoudToneGenerator();
        } else {
            showIncomingCallFragment(caller);
        }
    }

    /**
     * A failed registration ends the screen whatever the call state.
     */
    public void onEventMainThread(CallActivity.onRegisterFailure event){
        DeveloperUtils.michaelLog("onEventMainThread onRegisterFailure event");
        Log.e("IncomingCall", TAG + " onRegisterFailure");
        Log.e("IncomingCall", TAG + " closeActivity()");
        closeActivity();
    }

    public void onEventMainThread(CallActivity.OnInviteRinging event) {
        Log.e("IncomingCall", TAG + " OnInviteRinging");
        DeveloperUtils.michaelLog("onEventMainThread OnInviteRinging event");

        String statusViewText = statusView.getText().toString();
        String calling = getString(R.string.calling);

        // "ringing" replaces only "calling", so it never overwrites "connecting" or "active", and
        // after connect it is ignored.
        if (!isConnectionEstablished) {
            if (statusViewText.equals(calling)) {
                statusView.setText(getString(R.string.ringing));
            }
        }
    }

    /**
     * Back does nothing, so the screen is left only through end call or call events.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * For an incoming call, starts recording when the number is in the record list and checks the
     * toggle; it returns true for every incoming call, recorded or not.
     */
    private boolean isStartRecordCall() {

        boolean isCurrentNumberInDb = false;

        if (isIncomingCall) {
            if (isCurrentNumberInRecordList(callNumber)) {
                startRecordCall();
                if (isRecording) {
                    recordButton.setChecked(true);
                }
            }
            isCurrentNumberInDb = true;
        }

        return isCurrentNumberInDb;
    }

    private void startRecordCall() {
        // The records folder comes from the general settings; the SDK writes the file for
        // sessionId there.
        recordFilePath = new File(GeneralSettingsUtil.getRecordsFolder(this) + "/").getAbsolutePath();
        recordFileName = getFileName();
        sdk.startRecord(sessionId, recordFilePath, recordFileName,
                false, 1, 3, -1, 3);
        // Set without checking the SDK's answer, so the screen treats recording as running once it
        // has been requested.
        isRecording = true;
    }

    /**
     * Appends the folder, then "/name.wav", to the stored list: with folder /r and names n1 then
     * n2, the first stop gives /r/n1.wav and the second gives /r/n1.wav,/r/n2.wav.
     */
    private void stopRecordCall() {

        if (callRecordFileNameToStoreInDB == null) {
            callRecordFileNameToStoreInDB = recordFilePath;
        } else {
            callRecordFileNameToStoreInDB = callRecordFileNameToStoreInDB + "," + recordFilePath;
        }

        callRecordFileNameToStoreInDB = callRecordFileNameToStoreInDB + "/" + recordFileName + ".wav";

        sdk.stopRecord(sessionId);
        if (isRecording) {
            isRecording = false;
        }
    }

    /**
     * The name is callRecord_ followed by the number and the current local time; stopRecordCall
     * adds the .wav extension.
     */
    private String getFileName() {
        String name;
        long currentTimeMillis = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy_HH.mm.ss");
        Date resultdate = new Date(currentTimeMillis);

        name = "callRecord_" + callNumber + "_" + sdf.format(resultdate);

        return name;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private static boolean isCallInitiated;

    /**
     * Stops a running recording before the history row is built, so its file is in the row;
     * building the row also sends the server report. The avatar bitmap is recycled and the
     * microphone unmuted before the screen goes.
     */
    @Override
    protected void onDestroy() {
        isCallInitiated = false;
        FreeFlyApplication.getInstance().getSipService().setSpeakerOn(false);
        SipService.stopRinging();

        FreeFlyApplication.getInstance().getSipService().setCallLogSent(false);

        if (recordButton.isChecked()) {
            stopRecordCall();
        }

        // getValuesToInsert reads timerView, so the insert must happen before the timer is stopped
        // and the views are gone.
        getContentResolver().insert(HistoryRecordsProvider.URI, getValuesToInsert(callState));

        BitmapDrawable bd = (BitmapDrawable) contactImageView.getDrawable();
        if (bd != null) {
            bd.getBitmap().recycle();
            contactImageView.getImageView().setImageBitmap(null);
        }

        if (isMutted) {
            isMutted = false;
            sdk.muteMicrophone(false);
        }

        // Drops pending close checks and the timer so none runs after the screen is gone.
        finishHandler.removeMessages(0);
        if (timerHandler != null) {
            timerHandler.removeCallbacks(updateTimerThread);
        }
        // onCreate subscribes even when dialling failed and the screen already closed.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            checkConnection(msg.what);
        }
    };
    
    /**
     * Closes the screen only if the call never connected; a message code of 1 first reports a
     * timeout to the server.
     */
    private void checkConnection(int what){

        DeveloperUtils.michaelLog("finishHandler isConnectionEstablished = " + isConnectionEstablished);

        if (!isConnectionEstablished) {
            DeveloperUtils.michaelLog("finishHandler sdk.unRegisterServer(); and finish();");

            if(what==1) checkCallerOrCallee("client_timeout", "Call wan's established");

            Log.e("IncomingCall", TAG + " checkConnection closeActivity()");
            closeActivity();
        }
    }
    
    /**
     * isCaller picks the direction: the caller form puts this user's number first, the callee form
     * puts the other number first.
     */
    private void checkCallerOrCallee(String event, String note){
        if(isCaller){
            sendLogToServerAsCaller(event, note);
        }else {
            sendLogToServerAsCallee(event, note);
        }
    }

    private void sendLogToServerAsCaller(String event, String note) {
        // This user is the from side and callNumber the to side; the session id and local IP come
        // from the SIP service.
        CallLog callLog = new CallLog(CallLogUtils.getTimeForLog(),
                FreeFlyApplication.getInstance().getProfile().getNumber(),
                callNumber,
                "caller",
                event,
                FreeFlyApplication.getInstance().getSipService().getSessionId(),
                FreeFlyApplication.getInstance().getSipService().getLocalIP(),
                note);
        callLog.sendCallLog(this, callLog);
    }

    private void sendLogToServerAsCallee(String event, String note) {
        // The other party is the from side and this user the to side, for calls this user
        // received.
        CallLog callLog = new CallLog(CallLogUtils.getTimeForLog(),
                callNumber,
                FreeFlyApplication.getInstance().getProfile().getNumber(),
                "callee",
                event,
                FreeFlyApplication.getInstance().getSipService().getSessionId(),
                FreeFlyApplication.getInstance().getSipService().getLocalIP(),
                note);
        callLog.sendCallLog(this, callLog);
    }

    /**
     * Reads the SDK's network, RTP and RTCP statistics for sessionId into arrays and formats them
     * one per line for the call log file. The loss rate is index 2 of the network array, jitter
     * and discards are RTP indexes 0 to 2, and bytes sent and received are RTCP indexes 0 and 2.
     */
    private String getCallStatistics() {
        int[] statistics = new int[7];
        sdk.getNetworkStatistics(sessionId, statistics);

        currentPacketLossRate = statistics[2];

        int[] rtpStatistics = new int[3];
        sdk.getAudioRtpStatistics(sessionId, rtpStatistics);

        averageJitterMs = rtpStatistics[0];
        maxJitterMs = rtpStatistics[1];
        discardedPackets = rtpStatistics[2];

        int[] rtcpStatistics = new int[4];
        sdk.getAudioRtcpStatistics(sessionId, rtcpStatistics);

        bytesSent = rtcpStatistics[0];
        bytesReceived = rtcpStatistics[2];

        SimpleDateFormat timeFormat = new SimpleDateFormat("ss");
        long durationLong = 0;
        try {
            durationLong = new SimpleDateFormat("mm:ss").parse(timerView.getText().toString()).getTime();
        } catch (ParseException e) {
        }
        String durationString = timeFormat.format(new Date(durationLong));
        int duration = Integer.valueOf(durationString);

        // The bit rates are bytes times 8 divided by duration, and keep their earlier values when
        // duration is 0.
        if (duration != 0) {
            bitRateSent = bytesSent * 8 / duration;
            bitRateReceived = bytesReceived * 8 / duration;
        }

        StringBuilder stb = new StringBuilder();
        stb.append("currentPacketLossRate = ").append(currentPacketLossRate).append("\n");
        stb.append("averageJitterMs = ").append(averageJitterMs).append("\n");
        stb.append("maxJitterMs = ").append(maxJitterMs).append("\n");
        stb.append("discardedPackets = ").append(discardedPackets).append("\n");
        stb.append("bytesSent = ").append(bytesSent).append("\n");
        stb.append("bytesReceived = ").append(bytesReceived).append("\n");
        stb.append("bitRateSent = ").append(bitRateSent).append("\n");
        stb.append("bitRateReceived = ").append(bitRateReceived).append("\n");

        return stb.toString();
    }

    /**
     * Blanks the timer, shows "inactive", hides the panel's pause button since no call is left to
     * hold, and marks the first call as ended.
     */
    private void clear1stLineUI() {
        if (timerHandler != null) {
            timerHandler.removeMessages(0);
        }
        timerView.setText("");
        statusView.setText(getString(R.string.inactive));
        if (incomingCall != null) {
            incomingCall.setPauseButtonVisibility(false);
        }
        is1stCallEnded = true;
    }

    /**
     * Carries the session id of the connected call; the connect handler takes sessionId from it.
     */
    public static class OnInviteConnectedEvent {
        private long sessionId;

        public OnInviteConnectedEvent(long sessionId) {
            this.sessionId = sessionId;
        }

        public long getSessionId() {
            return sessionId;
        }
    }

    /**
     * Carries no data; the event type alone selects the handler.
     */
    public static class OnInviteFailureEvent {
    }

    public static class OnInviteRinging {
    }

    public static class onRegisterSuccess {
    }

    public static class onRegisterFailure {
    }

    /**
     * Carries the second caller's SIP address, which the handler cuts down to a number.
     */
    public static class OnSecondLine {
        private String caller;

        public OnSecondLine(String caller) {
            this.caller = caller;
        }

        public String getCaller() {
            return caller;
        }
    }

    /**
     * Clears the service's call-in-progress mark, unsubscribes, marks the service's current line
     * inactive, turns the speaker off and unmutes before finishing; onDestroy then writes the
     * history row.
     */
    private void closeActivity(){
        Log.e("IncomingCall", TAG + " closeActivity()");
         FreeFlyApplication.getInstance().getSipService().setCallInProgress(false);
        EventBus.getDefault().unregister(this);
        if (FreeFlyApplication.getInstance().getSipService().getCurrentLine() != null)
            FreeFlyApplication.getInstance().getSipService().getCurrentLine().setSessionState(false);
        sdk.setLoudspeakerStatus(false);
        if (isMutted) {
            isMutted = false;
            sdk.muteMicrophone(false);
        }
        finish();
    }

    /**
     * Starts a name download that fills the name and avatar views when done.
     */
    private void getCallerName(String number){
        DownloadNameTask downloadNameTask = new DownloadNameTask(this, contactNameView, contactImageView);
        downloadNameTask.execute(number);
    }
}
