/*
 * Builds the notification settings screen for incoming calls, missed calls, voicemail and silent
 * hours, loading each control from NotificationSettingsUtil and saving user changes back through
 * it. onCreateView finds the views, wires the row click handlers that open the ringtone, color,
 * time and contact pickers, and fills the controls from stored values; onResume then attaches the
 * listeners that persist changes, so the initial filling does not write back. View tags carry the
 * state: a row's tag holds the id of the control it drives, and each value view's tag holds the
 * raw value (URI string, ARGB int or epoch millis) while its text shows a readable form. Pickers
 * set the tag before the text, and a TextWatcher saves the tag when the text changes.
 */
package com.norviro.freefly881.lib.ui.fragment.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.ui.widget.ColorPickerDialog;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.NotificationSettingsUtil;
import com.norviro.freefly881.lib.utils.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Content view of Notification settings screen
 */
public class NotificationSettingsFragment extends Fragment implements
        View.OnClickListener {

    /**
     * Request code that onActivityResult uses to recognise the ringtone picker's result.
     */
    private static final int AUDIO_REQUEST_CODE = 1;
    /**
     * A resource id used only as the key for setTag(int, Object) and getTag(int) on the toggle
     * buttons; the keyed form needs an id from the app's resources, and the value stored under it
     * is the preference name that tbChangeListener saves to.
     */
    private static final int NOTIFICATION_KEY_TAG = R.string.notifications;

    private ToggleButton incomingCallSoundTB, incomingCallVibrationTB,
            incomingCallNotificationTB, incomingCallLightTB,
            missingCallNotificationTB, missingCallLightTB,
            voiceMailSoundTB, voiceMailVibrationTB,
            voiceMailNotificationTB, silentHoursNotificationTB;
    /**
     * Each TextView's text is a readable name, and its tag holds the stored value: a URI string
     * for the voicemail sound, an ARGB int for the two light colors.
     */
    private TextView incomingCallLightColorTV, missedCallLightColorTV,
            voiceMailSoundAudioNameTV;
    /**
     * Text shows the formatted hour; the tag holds the epoch millis as a Long, read by
     * getTimeListener and saved by the time watchers.
     */
    private EditText silentHoursFromET, silentHoursToET;
    private View silentHoursExceptions, silentHoursFromLL, silentHoursToLL;
    /**
     * Set in initResumeData from the system setting; drives both hourFormat and the
     * TimePickerDialog's clock mode.
     */
    private boolean is24HourDateFormat;
    private SimpleDateFormat hourFormat;

    /**
     * Readable color names mapped to ARGB values, filled by getMColorsMap and searched by
     * getBestMatchingColorName.
     */
    private Map<String, Integer> mColors;

    /**
     * Kept so the Select button handler can read the checked positions of the shown dialog's list.
     */
    private AlertDialog chooseContactsDialog;
    /**
     * Phone numbers exempted from silent hours; loaded in initData and replaced wholesale when
     * Select is pressed.
     */
    private HashSet<String> notificationExceptionNumbers;
    /**
     * Column order matters: bindView and the contact dialog read columns by index 1 to 3, and
     * CursorAdapter needs the _id column.
     */
    String[] PROJECTION = new String[]{"_id",
            "firstName",
            "lastName",
            "number"
    };

    /**
     * One retriever is reused for every title lookup in getAudioTitleByFullPath.
     */
    private MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    /**
     * Maps a toggle's view id to the toggle, so a click on its row can flip it; filled by
     * setParrentListenerToTButton.
     */
    private HashMap<Integer, ToggleButton> tButtonsMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initUI must run first because the listener and data steps use the fields it assigns;
        // initData fills the controls before onResume attaches the listeners that persist changes.
        View view = inflater.inflate(R.layout.fragment_notification_settings,
                container, false);
        initUI(view);
        initListeners(view);
        initData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the time watchers are not yet attached when initResumeData sets the
        // time text, so loading the stored times does not write them back.
        initResumeData();
        initChangeStateListeners();
    }

    private void initUI(final View view) {
        incomingCallSoundTB = (ToggleButton) view
                .findViewById(R.id.incoming_call_sound_tb);
        incomingCallVibrationTB = (ToggleButton) view
                .findViewById(R.id.incoming_call_vibration_tb);
        incomingCallNotificationTB = (ToggleButton) view
                .findViewById(R.id.incoming_call_notification_tb);
        incomingCallLightTB = (ToggleButton) view
                .findViewById(R.id.incoming_call_light_tb);
        missingCallNotificationTB = (ToggleButton) view
                .findViewById(R.id.missed_call_notification_tb);
        missingCallLightTB = (ToggleButton) view
                .findViewById(R.id.missed_call_light_tb);
        voiceMailSoundTB = (ToggleButton) view
                .findViewById(R.id.voice_mail_sound_tb);
        voiceMailVibrationTB = (ToggleButton) view
                .findViewById(R.id.voice_mail_vibration_tb);
        voiceMailNotificationTB = (ToggleButton) view
                .findViewById(R.id.voice_mail_notification_tb);
        silentHoursNotificationTB = (ToggleButton) view.
                findViewById(R.id.silent_hours_notification_tb);

        // Saves this toggle directly rather than through tbChangeListener, and also enables or
        // greys the silent hours rows. It refers to views found further down, which works because
        // it first fires from initData, after initUI has returned.
        silentHoursNotificationTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NotificationSettingsUtil.saveBooleanPreferenceByKey(getActivity(), "silent_hours_notification", isChecked);
                silentHoursExceptions.setEnabled(isChecked);
                silentHoursFromLL.setEnabled(isChecked);
                silentHoursToLL.setEnabled(isChecked);

                // Checked gives black text on the exceptions entry and both hour labels; unchecked
                // gives the grey text color.
                int newTextColor = Color.BLACK;
                if (!isChecked) {
                    newTextColor = getResources().getColor(R.color.text_grey);
                }

                ((TextView) silentHoursExceptions).setTextColor(newTextColor);
                ((TextView) view.findViewById(R.id.from_silent_hour_tv)).setTextColor(newTextColor);
                ((TextView) view.findViewById(R.id.to_silent_hour_tv)).setTextColor(newTextColor);
            }
        });

        silentHoursFromLL = view.findViewById(R.id.from_silent_hour_ll);
        silentHoursToLL = view.findViewById(R.id.to_silent_hour_ll);
        silentHoursFromET = (EditText) view
                .findViewById(R.id.silent_from_et);
        silentHoursToET = (EditText) view
                .findViewById(R.id.silent_to_et);

        voiceMailSoundAudioNameTV = (TextView) view
                .findViewById(R.id.voise_mail_sound_audio_name);
        incomingCallLightColorTV = (TextView) view
                .findViewById(R.id.incoming_call_light_color);
        missedCallLightColorTV = (TextView) view
                .findViewById(R.id.missed_call_light_color);
        silentHoursExceptions = view
                .findViewById(R.id.silent_hours_exceptions);
        silentHoursExceptions.setOnClickListener(this);

        // Created here so the listener setup that follows can fill it.
        tButtonsMap = new HashMap<Integer, ToggleButton>();
    }

    private void initListeners(View mainView) {
        initParrentListenersToTButtons();
        initAudioListeners(mainView);
        initColorListeners(mainView);
        initSilentHourStartDialogListeners();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * Only these seven toggles get a clickable row; the two light toggles and the voicemail sound
     * toggle respond only to taps on the button itself.
     */
    private void initParrentListenersToTButtons() {
        setParrentListenerToTButton(incomingCallSoundTB);
        setParrentListenerToTButton(incomingCallVibrationTB);
        setParrentListenerToTButton(incomingCallNotificationTB);
        setParrentListenerToTButton(missingCallNotificationTB);
        setParrentListenerToTButton(voiceMailVibrationTB);
        setParrentListenerToTButton(voiceMailNotificationTB);
        setParrentListenerToTButton(silentHoursNotificationTB);
    }

    /**
     * The toggle's parent must be a LinearLayout or the cast throws ClassCastException. The row's
     * tag becomes the toggle's id, which linearOnClickListener looks up in tButtonsMap.
     */
    private int setParrentListenerToTButton(ToggleButton button) {
        int id = button.getId();
        tButtonsMap.put(id, button);
        LinearLayout ll = (LinearLayout) button.getParent();
        ll.setTag(id);
        ll.setOnClickListener(linearOnClickListener);
        return id;
    }

    private void initAudioListeners(View mainView) {
        View voiceMailSoundLL = mainView
                .findViewById(R.id.voice_mail_sound_linear_layout);
        voiceMailSoundLL.setTag(voiceMailSoundAudioNameTV.getId());
        voiceMailSoundLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system ringtone picker limited to notification tones, with the current
                // tone preselected from the URI string kept in the text view's tag; the silent and
                // default entries are not offered.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                        getResources().getString(R.string.dialog_select_tone_title));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        Uri.parse(voiceMailSoundAudioNameTV.getTag().toString()));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,
                        false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
                        false);
                startActivityForResult(intent, AUDIO_REQUEST_CODE);
            }
        });
    }

    private void initData() {
        incomingCallSoundTB.setChecked(NotificationSettingsUtil
                .getIncomingCallSettings().isSoundOn(getActivity()));
        incomingCallVibrationTB.setChecked(NotificationSettingsUtil
                .getIncomingCallSettings().isVibrationOn(getActivity()));
        incomingCallNotificationTB.setChecked(NotificationSettingsUtil
                .getIncomingCallSettings().isNotificationOn(getActivity()));
        incomingCallLightTB.setChecked(NotificationSettingsUtil
                .getIncomingCallSettings().isLightIndicatorOn(getActivity()));
        missingCallNotificationTB.setChecked(NotificationSettingsUtil
                .getMissingCallSettings().isNotificationOn(getActivity()));
        missingCallLightTB.setChecked(NotificationSettingsUtil
                .getMissingCallSettings().isLightIndicatorOn(getActivity()));
        voiceMailSoundTB.setChecked(NotificationSettingsUtil
                .getVoiceMailSettings().isSoundOn(getActivity()));
        voiceMailVibrationTB.setChecked(NotificationSettingsUtil
                .getVoiceMailSettings().isVibrationOn(getActivity()));
        voiceMailNotificationTB.setChecked(NotificationSettingsUtil
                .getVoiceMailSettings().isNotificationOn(getActivity()));

        // Setting the opposite state first and then the stored one guarantees a real change, so
        // the listener attached in initUI fires once and applies the enabled state and text colors
        // that match the stored value.
        boolean isNotificationExceptionsOn = NotificationSettingsUtil
                .getSilentHoursSettings().isNotificationOn(getActivity());
        silentHoursNotificationTB.setChecked(
                !isNotificationExceptionsOn);
        silentHoursNotificationTB.setChecked(
                isNotificationExceptionsOn);

        String voiceMailAudioName = NotificationSettingsUtil
                .getVoiceMailSettings().getSoundAudio(getActivity());
        // The tag keeps the raw URI string for the picker and the save watcher; the text shows the
        // title worked out from the file path.
        voiceMailSoundAudioNameTV.setTag(voiceMailAudioName);
        voiceMailSoundAudioNameTV.setText(getAudioTitleByFullPath(Util.getAudioFullPathByUri(getActivity(), Uri.parse(voiceMailAudioName))));

        // Must be built before any getBestMatchingColorName call below.
        getMColorsMap();

        int lightColor = NotificationSettingsUtil
                .getIncomingCallSettings().getLightIndicatorColor(
                        getActivity()
                );
        // A stored value of zero leaves this text view's tag and text as the layout defines them.
        if (lightColor != 0) {
            incomingCallLightColorTV.setTag(lightColor);
            incomingCallLightColorTV.setText(getBestMatchingColorName(lightColor));
        }

        lightColor = NotificationSettingsUtil
                .getMissingCallSettings().getLightIndicatorColor(
                        getActivity()
                );
        if (lightColor != 0) {
            missedCallLightColorTV.setTag(lightColor);
            missedCallLightColorTV.setText(getBestMatchingColorName(lightColor));
        }

        notificationExceptionNumbers = NotificationSettingsUtil
                .getSilentHoursSettings().getExceptionsNumbers(getActivity());
    }

    private void initResumeData() {
        // Recomputed on every resume because the system 24-hour setting may have changed while the
        // screen was hidden.
        is24HourDateFormat = DateFormat.is24HourFormat(getActivity());
        String hourFormatString;
        if (is24HourDateFormat) {
            hourFormatString = "HH : mm";
        } else {
            // KK gives hours 0 to 11, so 22:30 shows as "10 : 30 PM"; in 24-hour mode it shows as
            // "22 : 30".
            hourFormatString = "KK : mm a";
        }
        hourFormat = new SimpleDateFormat(hourFormatString);
        // On the first resume the tag is null and the time comes from preferences; later resumes
        // reuse the tag, so the last picked value is kept and only reformatted.
        Long silentHoursFrom = silentHoursFromET.getTag() == null?
                NotificationSettingsUtil.getSilentHoursSettings().getFromSilentHour(getActivity()) : (long)silentHoursFromET.getTag();
        silentHoursFromET.setText(hourFormat.format(new Date(silentHoursFrom)));
        silentHoursFromET.setTag(silentHoursFrom);
        Long silentHoursTo = silentHoursToET.getTag() == null?
                NotificationSettingsUtil.getSilentHoursSettings().getToSilentHour(getActivity()) : (long)silentHoursToET.getTag();
        silentHoursToET.setText(hourFormat.format(new Date(silentHoursTo)));
        silentHoursToET.setTag(silentHoursTo);
    }

    private void initColorListeners(View mainView) {
        View incomingCallLightLL = mainView
                .findViewById(R.id.incoming_call_light_linear_layout);
        // The row's tag holds the id of the TextView whose tag getColorOnClickListener reads and
        // updates.
        incomingCallLightLL.setTag(incomingCallLightColorTV.getId());
        incomingCallLightLL.setOnClickListener(getColorOnClickListener);

        View missedCallLightLL = mainView
                .findViewById(R.id.missed_call_light_linear_layout);
        missedCallLightLL.setTag(missedCallLightColorTV.getId());
        missedCallLightLL.setOnClickListener(getColorOnClickListener);
    }

    private void initSilentHourStartDialogListeners() {
        // Each time row's tag holds the id of the EditText that getTimeListener reads and updates.
        silentHoursFromLL.setTag(silentHoursFromET.getId());
        silentHoursFromLL.setOnClickListener(getTimeListener);
        silentHoursToLL.setTag(silentHoursToET.getId());
        silentHoursToLL.setOnClickListener(getTimeListener);
    }

    private void getMColorsMap() {
        // Names are taken from the resource array by position, so the array needs at least eleven
        // entries in this order or the lookup throws ArrayIndexOutOfBoundsException.
        mColors = new HashMap<>();
        String[] colors = getResources().getStringArray(R.array.colors_name);
        mColors.put(colors[0], Color.RED);
        mColors.put(colors[1], Color.rgb(255, 192, 203));
        mColors.put(colors[2], Color.BLUE);
        mColors.put(colors[3], Color.GREEN);
        mColors.put(colors[4], Color.YELLOW);
        mColors.put(colors[5], Color.rgb(255, 104, 31));
        mColors.put(colors[6], Color.WHITE);
        mColors.put(colors[7], Color.BLACK);
        mColors.put(colors[8], Color.GRAY);
        mColors.put(colors[9], Color.CYAN);
        mColors.put(colors[10], Color.MAGENTA);
    }

    /**
     * Finds the nearest named color by summed absolute RGB differences. Example: rgb(250, 100, 30)
     * is 5+100+30 = 135 from red but 5+4+1 = 10 from rgb(255, 104, 31), so the name at position
     * five wins. Returns null when mColors is empty.
     */
    private String getBestMatchingColorName(int pixelColor) {
        // 765 is the largest possible distance (3 × 255). A candidate must be strictly closer to
        // replace the current one, so among equal distances the first in HashMap iteration order
        // wins.
        int currentDifference = 255 * 3;
        String closestColorName = null;
        int pixelColorR = Color.red(pixelColor);
        int pixelColorG = Color.green(pixelColor);
        int pixelColorB = Color.blue(pixelColor);
        Iterator<String> colorNameIterator = mColors.keySet().iterator();
        // The loop ends early once a distance of zero, an exact match, is found.
        while (colorNameIterator.hasNext() && currentDifference > 0) {
            String currentColorName = colorNameIterator.next();
            int color = mColors.get(currentColorName);
            int colorR = Color.red(color);
            int colorG = Color.green(color);
            int colorB = Color.blue(color);
            int difference = Math.abs(pixelColorR - colorR) + Math.abs(pixelColorG - colorG) +
                    Math.abs(pixelColorB - colorB);
            if (currentDifference > difference) {
                currentDifference = difference;
                closestColorName = currentColorName;
            }
        }
        return closestColorName;
    }

    private void initChangeStateListeners() {
        initCheckChangeStateListeners();

        initMusicChangeListeners();

        initColorChangeListeners();

        initTimeChangeListeners();
    }

    /**
     * These run on every resume; the listeners fire only when a button's state changes, so
     * attaching them after initData keeps the initial setChecked calls from saving.
     */
    private void initCheckChangeStateListeners() {
        incomingCallSoundTB.setOnCheckedChangeListener(tbChangeListener);
        incomingCallVibrationTB.setOnCheckedChangeListener(tbChangeListener);
        incomingCallNotificationTB.setOnCheckedChangeListener(tbChangeListener);
        incomingCallLightTB.setOnCheckedChangeListener(tbChangeListener);
        missingCallNotificationTB.setOnCheckedChangeListener(tbChangeListener);
        missingCallLightTB.setOnCheckedChangeListener(tbChangeListener);
        voiceMailSoundTB.setOnCheckedChangeListener(tbChangeListener);
        voiceMailVibrationTB.setOnCheckedChangeListener(tbChangeListener);
        voiceMailNotificationTB.setOnCheckedChangeListener(tbChangeListener);

        // Each tag value is the preference key that tbChangeListener saves this button's state
        // under.
        incomingCallSoundTB.setTag(NOTIFICATION_KEY_TAG, "incoming_call_sound");
        incomingCallVibrationTB.setTag(NOTIFICATION_KEY_TAG, "incoming_call_vibration");
        incomingCallNotificationTB.setTag(NOTIFICATION_KEY_TAG, "incoming_call_notification");
        incomingCallLightTB.setTag(NOTIFICATION_KEY_TAG, "incoming_call_light");
        missingCallNotificationTB.setTag(NOTIFICATION_KEY_TAG, "missed_call_notification");
        missingCallLightTB.setTag(NOTIFICATION_KEY_TAG, "missed_call_light");
        voiceMailSoundTB.setTag(NOTIFICATION_KEY_TAG, "voice_mail_sound");
        voiceMailVibrationTB.setTag(NOTIFICATION_KEY_TAG, "voice_mail_vibration");
        voiceMailNotificationTB.setTag(NOTIFICATION_KEY_TAG, "voice_mail_notification");
    }

    private void initMusicChangeListeners() {
        voiceMailSoundAudioNameTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves the tag, not the text, so callers must set the new URI tag before setting
                // the text that triggers this.
                NotificationSettingsUtil.saveStringPreferenceByKey(getActivity(), "voice_mail_sound_audio", (String) voiceMailSoundAudioNameTV.getTag());
            }
        });
    }

    private void initColorChangeListeners() {
        incomingCallLightColorTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The tag must hold an Integer color; the picker callback sets it before changing
                // the text.
                NotificationSettingsUtil.saveIntPreferenceByKey(getActivity(), "incoming_call_light_color", (Integer) incomingCallLightColorTV.getTag());
            }
        });

        missedCallLightColorTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                NotificationSettingsUtil.saveIntPreferenceByKey(getActivity(), "missed_call_light_color", (Integer) missedCallLightColorTV.getTag());
            }
        });
    }

    private void initTimeChangeListeners() {
        silentHoursFromET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves the epoch millis from the tag; the displayed text is only its formatted
                // form.
                NotificationSettingsUtil.saveLongPreferenceByKey(getActivity(), "silent_hours_from", (Long) silentHoursFromET.getTag());
            }
        });

        silentHoursToET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                NotificationSettingsUtil.saveLongPreferenceByKey(getActivity(), "silent_hours_to", (Long) silentHoursToET.getTag());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Queries all rows of the app's contacts provider with PROJECTION, without a filter or
        // sort order, and shows them in the exception chooser.
        if (v.getId() == R.id.silent_hours_exceptions) {
            Cursor contactsCursor = getActivity().getContentResolver().query(
                    ContactsProvider.URI,
                    PROJECTION,
                    null,
                    null,
                    null);
            startContactListDialog(contactsCursor);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful ringtone picker result that carries an Intent is handled; every other
        // result goes to the superclass.
        if (requestCode == AUDIO_REQUEST_CODE && resultCode
                == Activity.RESULT_OK && data != null) {
            Uri resultData = data.getData();
            // The ringtone picker returns its choice in EXTRA_RINGTONE_PICKED_URI, so that extra
            // is read when getData is null; a result with neither changes nothing.
            if (resultData == null) {
                resultData = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            }
            if (resultData != null) {
                changeSoundSettingString(resultData);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void changeSoundSettingString(Uri audioDirectionUri) {
        DeveloperUtils.michaelLog(audioDirectionUri.toString());
        String fullPath = Util.getAudioFullPathByUri(getActivity(), audioDirectionUri);
        String tittle = getAudioTitleByFullPath(fullPath);
        // The tag is set before the text because setting the text fires the watcher that saves the
        // tag.
        voiceMailSoundAudioNameTV.setTag(audioDirectionUri.toString());
        voiceMailSoundAudioNameTV.setText(tittle);
    }

    private String getAudioTitleByFullPath(String fullPath) {
        String title;
        // A null or empty path gives an empty title without reading any metadata.
        if (TextUtils.isEmpty(fullPath)) {
            title = "";
        } else {
            Uri uri = Uri.fromFile(new File(fullPath));
            mediaMetadataRetriever.setDataSource(getActivity(), uri);
            // The embedded title is preferred; when it is missing the file name is shown instead,
            // e.g. "/sdcard/Ringtones/bell.ogg" gives "bell".
            title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (TextUtils.isEmpty(title)) {
                int lastDotIndex = fullPath.lastIndexOf(".");
                // strip the extension only when the dot belongs to the file name
                if (lastDotIndex != 0 && lastDotIndex > fullPath.lastIndexOf("/")) {
                    title = fullPath.substring(fullPath.lastIndexOf("/") + 1, lastDotIndex);
                } else {
                    title = fullPath.substring(fullPath.lastIndexOf("/") + 1);
                }
            }
        }
        return title;
    }

    private void startContactListDialog(final Cursor cursor) {
        // The cursor stays open while the dialog is showing and backs the adapter; the Cancel
        // button closes it.
        final AlertDialog.Builder builderContactDialog = new AlertDialog.Builder(getActivity());
        builderContactDialog.setTitle(getResources().getString(R.string.title_choose_people_to_exception_dialog));
        // The adapter is built with the same cursor object that the button handlers and the
        // pre-check loop move and read.
        ContactCursorAdapter cursorAdapter = new ContactCursorAdapter(
                getActivity(),
                android.R.layout.simple_list_item_multiple_choice,
                cursor,
                0);
        builderContactDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cursor.close();
                dialog.dismiss();
            }
        });
        builderContactDialog.setAdapter(cursorAdapter,
                null);
        builderContactDialog.setPositiveButton(getResources().getString(R.string.select), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cleared first so contacts unchecked in this dialog are dropped. Only positions
                // whose value is true add a number, e.g. {2: true, 5: false} adds just row 2's
                // number.
                notificationExceptionNumbers.clear();
                SparseBooleanArray array = chooseContactsDialog.getListView().getCheckedItemPositions();
                for (int i = 0; i < array.size(); i++) {
                    if (array.valueAt(i)) {
                        cursor.moveToPosition(array.keyAt(i));
                        notificationExceptionNumbers.add(cursor.getString(3));
                    }
                }
                NotificationSettingsUtil.saveSilentHoursExceptions(getActivity(), notificationExceptionNumbers);
            }
        });

        chooseContactsDialog = builderContactDialog.show();

        // The dialog's list view exists only after show, so the choice mode and the pre-checks
        // must come after it.
        ListView dialogListView = chooseContactsDialog.getListView();
        dialogListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The adapter holds the same cursor object, so cursor.getString(3) in the loop reads the
        // row this cursor is moved to.
        Cursor listViewAdapterCursor = ((ContactCursorAdapter) dialogListView.getAdapter()).getCursor();
        // Each saved number rescans the contacts from the first row and checks the first matching
        // row only. A number with no matching contact, or no contacts at all, checks nothing.
        for (String number : notificationExceptionNumbers) {
            if (!listViewAdapterCursor.moveToFirst()) {
                break;
            }
            do {
                if (cursor.getString(3).equals(number)) {
                    dialogListView.setItemChecked(listViewAdapterCursor.getPosition(), true);
                    break;
                }
            } while (listViewAdapterCursor.moveToNext());
        }
    }

    private class ContactCursorAdapter extends ResourceCursorAdapter {

        public ContactCursorAdapter(Context context, int layout, Cursor c, int flags) {
            super(context, layout, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Shows "first last" when a first name exists; a null first name or the literal text
            // "null" falls back to the phone number.
            CheckedTextView tv = (CheckedTextView) view.findViewById(android.R.id.text1);
            String firstName = cursor.getString(1);
            String displayedName;
            if (firstName != null && !firstName.toLowerCase().equals("null")) {
                displayedName = firstName + " "
                        + cursor.getString(2);
            } else {
                displayedName = cursor.getString(3);
            }
            tv.setText(displayedName);
        }
    }

    private View.OnClickListener getTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The clicked row's tag holds the EditText id, and the EditText's tag holds the stored
            // time in millis.
            final EditText view = (EditText) getView().findViewById((int)v.getTag());
            Date date = new Date((long)view.getTag());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The picker opens at 0:00 and updateTime then moves it to the stored hour and minute
            // once the dialog is shown.
            final TimePickerDialog dialog = new TimePickerDialog(
                    getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePickerView, int hourOfDay, int minute) {
                            // Builds today's date with the chosen hour and minute, keeping the
                            // current seconds and milliseconds; only the hour and minute are ever
                            // displayed. Choosing 22:30 stores today's 22:30 in millis and shows
                            // "22 : 30" or "10 : 30 PM".
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            // The tag is set before the text so the watcher on this field saves
                            // the new millis.
                            view.setTag(calendar.getTimeInMillis());
                            view.setText(hourFormat.format(calendar.getTime()));
                        }
                    },
                    0,
                    0,
                    is24HourDateFormat);
            dialog.show();
            dialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }
    };

    private View.OnClickListener linearOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's tag is the Integer toggle id; flipping the toggle fires its checked
            // listener, which saves the new state.
            ToggleButton button = tButtonsMap.get(v.getTag());
            button.setChecked(!button.isChecked());
        }
    };

    private View.OnClickListener getColorOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The row's tag holds the TextView id, and the TextView's tag holds the current ARGB
            // color that the picker starts from.
            final TextView view = (TextView) getView().findViewById((int)v.getTag());
            int color = (int)view.getTag();
            ColorPickerDialog colorPickerDialog = new ColorPickerDialog(
                    getActivity(),
                    getResources().getString(R.string.color_picker_dialog_title),
                    color,
                    new ColorPickerDialog.OnColorChangedListener() {

                        @Override
                        public void colorChanged(int color) {
                            DeveloperUtils.michaelLog("getColor " + color);
                            // The tag is set before the text so the color watcher saves the picked
                            // value.
                            view.setTag(color);
                            view.setText(getBestMatchingColorName(color));
                        }
                    });
            colorPickerDialog.show();
        }
    };

    /**
     * Saves the ToggleButton state under the preference key stored in its tag
     */
    private CompoundButton.OnCheckedChangeListener tbChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The key is the tag set in initCheckChangeStateListeners; it is missing on any button
            // that was not given one there.
            String notificationKey = buttonView.getTag(NOTIFICATION_KEY_TAG).toString();
            NotificationSettingsUtil.saveBooleanPreferenceByKey(getActivity(), notificationKey, isChecked);
        }
    };
}
