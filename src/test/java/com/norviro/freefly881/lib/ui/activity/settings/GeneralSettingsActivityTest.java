/*
 * Robolectric tests of the general settings screen: the dial-pad tones switch and the voice-mail
 * and records folders picked in a file dialog. These choices are saved only when the settings menu
 * item is pressed. fileDialog fetches the latest alert dialog, press clicks one of its buttons and
 * idles the main looper so the dialog's handlers run, and tap clicks a folder entry by its text.
 * The second test covers a folder that cannot be made and a media folder that is a plain file.
 */
package com.norviro.freefly881.lib.ui.activity.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.utils.GeneralSettingsUtil;
import com.norviro.freefly881.lib.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsActivityTest {

    private static AlertDialog fileDialog() {
        // Each open or press is expected to leave the file dialog as the most recent alert dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(int button) {
        fileDialog().getButton(button).performClick();
        // Idling runs the posted work, so the dialog has refreshed before the next lookup or
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the entry of the folder list that reads name. */
    private static void tap(String name) {
        ListView files = (ListView) fileDialog().findViewById(R.id.files_list);
        for (int i = 0; i < files.getCount(); i++) {
            if (name.equals(files.getItemAtPosition(i))) {
                // The view is null and the position doubles as the id; entries are matched by
                // their item value, so they are strings.
                files.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void theTonesSwitchAndTheFoldersChosenInTheFileDialogAreSaved() throws Exception {
        TestSupport.setProfile(8818005);
        FreeFlyApplication app = FreeFlyApplication.getInstance();
        GeneralSettingsActivity activity = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        // Before any change, the voice-mail text shows the default voice_mail media folder.
        assertEquals(Util.getApplicationBasicMediaFolder("voice_mail"),
                ((TextView) activity.findViewById(R.id.voice_mail_folder_tv)).getText().toString());
        // Toggles the tones; the saved value changes only once the settings menu item is pressed,
        // as the later assertions show.
        activity.findViewById(R.id.dialpad_tones_ll).performClick();

        // Voice mail: a new folder "vm2" inside the current one, then chosen.
        activity.findViewById(R.id.voice_mail_folder_ll).performClick();
        // The first neutral press adds an editable entry, the second makes the folder named in it,
        // and positive picks the folder the dialog is in.
        press(DialogInterface.BUTTON_NEUTRAL);
        ListView files = (ListView) fileDialog().findViewById(R.id.files_list);
        ((EditText) files.getAdapter().getView(files.getCount() - 1, null, files)).setText("vm2");
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        File vm2 = new File(Util.getApplicationBasicMediaFolder("voice_mail"), "vm2");
        assertTrue(vm2.isDirectory());

        // Records: up to the media folder, into voice_mail, chosen.
        activity.findViewById(R.id.record_folder_ll).performClick();
        // ".." goes up into the media folder, where voice_mail is listed.
        tap("..");
        tap("voice_mail");
        press(DialogInterface.BUTTON_POSITIVE);

        // Still on here, because the switch tap is not saved yet.
        assertTrue(GeneralSettingsUtil.isDialPadTonesOn(app));
        shadowOf(activity).clickMenuItem(R.id.action_set_settings);
        assertTrue(activity.isFinishing());
        assertFalse(GeneralSettingsUtil.isDialPadTonesOn(app));
        assertEquals(vm2.getPath(), GeneralSettingsUtil.getVoiceMailFolder(app));
        assertEquals(Util.getApplicationBasicMediaFolder("voice_mail"), GeneralSettingsUtil.getRecordsFolder(app));
    }

    @Test
    public void aFolderThatCannotBeMadeIsNotEnteredAndAnUnlistableMediaFolderIsShownEmpty() throws Exception {
        TestSupport.setProfile(8818006);
        GeneralSettingsActivity activity = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        String voiceMail = Util.getApplicationBasicMediaFolder("voice_mail");
        // createNewFile returns false if the path already exists, so a leftover file fails this
        // assertion right away.
        assertTrue(new File(voiceMail, "taken").createNewFile());

        // "taken/vm3" cannot be made, for "taken" is a file; the dialog stays in voice_mail.
        activity.findViewById(R.id.voice_mail_folder_ll).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        ListView files = (ListView) fileDialog().findViewById(R.id.files_list);
        ((EditText) files.getAdapter().getView(files.getCount() - 1, null, files)).setText("taken/vm3");
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        // The shown folder is still voiceMail, so the failed attempt left the dialog where it was
        // and positive chose that folder.
        assertEquals(voiceMail, ((TextView) activity.findViewById(R.id.voice_mail_folder_tv)).getText().toString());

        // A media folder that cannot be listed is shown, empty.
        File media = new File(Util.getApplicationBasicMediaFolder(null));
        // Reverse order puts children before their parents, so each directory is already empty
        // when it is deleted; a plain file then takes the media folder's path.
        Files.walk(media.toPath()).sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        assertTrue(media.createNewFile());
        activity.findViewById(R.id.record_folder_ll).performClick();
        assertEquals(media.getPath(), shadowOf(fileDialog()).getTitle().toString());
        // The title is the file's path, and the list is empty because a plain file has no entries
        // to list.
        assertEquals(0, ((ListView) fileDialog().findViewById(R.id.files_list)).getCount());
    }
}
