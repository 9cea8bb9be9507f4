/*
 * Robolectric tests that drive the notification settings screen through its rows, switches and
 * dialogs, then check both what NotificationSettingsUtil reads back and what a freshly built
 * screen shows. The helpers build a fully set-up activity, read a TextView, pick an item in a
 * colour dialog, and tick rows in the silent-hours exceptions dialog before confirming it. Tests
 * that store exceptions first set a profile through TestSupport and add contacts with
 * Settings.addContact, because the dialog lists contacts and the settings file name carries the
 * profile number. One test checks Util.getAudioFullPathByUri against a documents provider
 * registered with the shadow package manager.
 */
package com.norviro.freefly881.lib.ui.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.utils.NotificationSettingsUtil;
import com.norviro.freefly881.lib.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
    /**
     * The application singleton serves as the context for settings reads, the package manager and
     * the content resolver.
     */
    private final FreeFlyApplication app = FreeFlyApplication.getInstance();

    private static NotificationSettingsActivity open() {
        // setup() takes the activity through its whole start-up, so the views already show the
        // stored settings; each call builds a new instance, which is how these tests model
        // reopening the screen.
        return Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pickColor(Activity activity, int row, int index) {
        activity.findViewById(row).performClick();
        // The row click must show its dialog right away, since getLatestDialog only returns the
        // most recently shown one and the list is found by android.R.id.list.
        ListView colors = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Position and id are both index and no item view is passed; for example, index 2 on the
        // incoming-call row later shows as "Blue".
        colors.performItemClick(null, index, index);
    }

    /** Checks the rows of these numbers in the exceptions dialog and selects them. */
    private static void chooseExceptions(Activity activity, String... numbers) {
        activity.findViewById(R.id.silent_hours_exceptions).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Column 3 of each cursor row is compared with the wanted numbers, and rows not listed
            // are unchecked explicitly, so earlier ticks are cleared rather than kept.
            String number = ((Cursor) list.getItemAtPosition(i)).getString(3);
            list.setItemChecked(i, Arrays.asList(numbers).contains(number));
        }
        // Only the positive button commits the checked rows; the looper is then idled so messages
        // the save posts on the main thread run before the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSoundFromTheDeviceStorageIsFoundUnderItsRoot() throws Exception {
        // A provider for the external storage documents authority, with a filter for
        // DocumentsContract.PROVIDER_INTERFACE, makes the package manager report a documents
        // provider for URIs with this authority.
        ProviderInfo storage = new ProviderInfo();
        storage.authority = "com.android.externalstorage.documents";
        storage.packageName = "com.android.externalstorage";
        storage.name = "com.android.externalstorage.ExternalStorageProvider";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(storage);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(storage.packageName, storage.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // The document id has a volume part before the colon and a relative path after it, so the
        // expected full path is the external storage directory plus "/Ringtones/chime.ogg".
        Uri chime = DocumentsContract.buildDocumentUri(storage.authority, "primary:Ringtones/chime.ogg");
        assertEquals(Environment.getExternalStorageDirectory() + "/Ringtones/chime.ogg", Util.getAudioFullPathByUri(app, chime));
    }

    @Test
    public void everySettingIsSavedAndShownWhenTheScreenReopens() throws Exception {
        // The profile must be set before addContact, which tags each contact with the current
        // profile id.
        TestSupport.setProfile(8818003);
        Settings.addContact("8818003101", "Ann", "Ames");
        Settings.addContact("8818003102", "Bo", "Berg");
        NotificationSettingsActivity activity = open();

        // Rows flip their switches; the other switches save on their own.
        activity.findViewById(R.id.incoming_call_sound_tb).performClick();
        ((View) activity.findViewById(R.id.voice_mail_vibration_tb).getParent()).performClick();
        activity.findViewById(R.id.missed_call_light_tb).performClick();
        activity.findViewById(R.id.silent_hours_notification_tb).performClick();
        // One click turned these off, so sound, vibration and light start on; silent-hours
        // notification starts off and one click turned it on.
        assertFalse(NotificationSettingsUtil.getIncomingCallSettings().isSoundOn(app));
        assertFalse(NotificationSettingsUtil.getVoiceMailSettings().isVibrationOn(app));
        assertFalse(NotificationSettingsUtil.getMissingCallSettings().isLightIndicatorOn(app));
        assertTrue(NotificationSettingsUtil.getSilentHoursSettings().isNotificationOn(app));

        // The voice-mail sound from the ringtone picker.
        activity.findViewById(R.id.voice_mail_sound_linear_layout).performClick();
        // The shadow records the picker intent instead of launching anything, and the same intent
        // has to be handed back so the result matches its request.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // A file URI under the app's media folder; the screen shows the file name without its
        // extension, so "chime.wav" appears as "chime".
        Uri chime = Uri.fromFile(new File(Util.getApplicationBasicMediaFolder(null), "chime.wav"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        assertEquals("chime", text(activity, R.id.voise_mail_sound_audio_name));
        // The sound is stored as the URI's string form, not as a path.
        assertEquals(chime.toString(), NotificationSettingsUtil.getVoiceMailSettings().getSoundAudio(app));

        // Light colours, named by colors_name.
        pickColor(activity, R.id.incoming_call_light_linear_layout, 2);
        // Index 9 on the missed-call row is expected to show as "Cyan" when the screen is
        // reopened.
        pickColor(activity, R.id.missed_call_light_linear_layout, 9);
        assertEquals("Blue", text(activity, R.id.incoming_call_light_color));
        assertEquals(Color.BLUE, NotificationSettingsUtil.getIncomingCallSettings().getLightIndicatorColor(app));
        // The stored value is the colour int; only the label on screen uses the name.
        assertEquals(Color.CYAN, NotificationSettingsUtil.getMissingCallSettings().getLightIndicatorColor(app));

        // Silent hours from 22:30, and one exception.
        activity.findViewById(R.id.from_silent_hour_ll).performClick();
        // The from-hour row shows a TimePickerDialog, which is cast directly.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(22, 30);
        // updateTime alone stores nothing; the positive button delivers the time to the screen's
        // listener.
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar from = Calendar.getInstance();
        // The start of silent hours is stored as milliseconds, so only hour and minute are
        // compared, read through Calendar in the default time zone.
        from.setTimeInMillis(NotificationSettingsUtil.getSilentHoursSettings().getFromSilentHour(app));
        assertEquals(22, from.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, from.get(Calendar.MINUTE));
        chooseExceptions(activity, "8818003102");
        assertEquals(Collections.singleton("8818003102"), NotificationSettingsUtil.getSilentHoursSettings().getExceptionsNumbers(app));

        // A second instance has no state of its own, so everything it shows must come back from
        // storage.
        NotificationSettingsActivity again = open();
        assertFalse(((ToggleButton) again.findViewById(R.id.incoming_call_sound_tb)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.voice_mail_vibration_tb)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.missed_call_light_tb)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.silent_hours_notification_tb)).isChecked());
        // The incoming-call notification switch was never touched, which shows its default is on.
        assertTrue(((ToggleButton) again.findViewById(R.id.incoming_call_notification_tb)).isChecked());
        assertEquals("chime", text(again, R.id.voise_mail_sound_audio_name));
        assertEquals("Blue", text(again, R.id.incoming_call_light_color));
        assertEquals("Cyan", text(again, R.id.missed_call_light_color));
        // Comparing the two screens' from-time texts checks the stored time without depending on
        // how it is formatted.
        assertEquals(text(activity, R.id.silent_from_et), text(again, R.id.silent_from_et));
        again.findViewById(R.id.silent_hours_exceptions).performClick();
        ListView exceptions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Rows follow the order the contacts were added: the first number was not chosen, the
        // second was.
        assertFalse(exceptions.isItemChecked(0));
        assertTrue(exceptions.isItemChecked(1));
    }

    @Test
    public void changedExceptionsReachTheStoredSettings() throws Exception {
        // A separate profile gives this test its own settings file, named after the profile
        // number.
        TestSupport.setProfile(8818004);
        Settings.addContact("8818004101", "Cy", "Cole");
        Settings.addContact("8818004102", "Di", "Dahl");
        // Each choice goes through a new screen, and the second must replace the first exception
        // rather than add to it.
        chooseExceptions(open(), "8818004101");
        chooseExceptions(open(), "8818004102");

        // What a restart of the app reads: the settings file.
        final File file = new File(app.getApplicationInfo().dataDir,
                "shared_prefs/notification_settings8818004.xml");
        // The file can appear on disk later than the in-memory change, so waitFor polls for it
        // while idling the main looper.
        Settings.waitFor(() -> file.exists() && new String(Files.readAllBytes(file.toPath())).contains("8818004102"));
        // The first exception has to be gone from the file, not only from memory.
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("8818004101"));
    }

    @Test
    public void savedExceptionsWithNoContactsLeftOpenAnEmptyList() throws Exception {
        TestSupport.setProfile(8818009);
        Settings.addContact("8818009101", "Ed", "Ek");
        chooseExceptions(open(), "8818009101");
        // Null selection deletes every contact row, while the stored exception number stays.
        app.getContentResolver().delete(ContactsProvider.URI, null, null);
        open().findViewById(R.id.silent_hours_exceptions).performClick();
        // With no contacts the dialog still opens and lists nothing, even though an exception is
        // stored.
        assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }
}
