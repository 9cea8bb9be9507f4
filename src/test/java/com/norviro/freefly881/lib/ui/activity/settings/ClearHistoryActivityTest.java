/*
 * Robolectric tests of the clear-history screen, which deletes call-history rows older than a
 * chosen age, either for all numbers or for one chosen number. row inserts a dated history row for
 * a given user and returns its id, and rows lists the ids the provider returns for the current
 * profile. openFromCallHistory hands a ClearHistoryFragment with arguments to FragmentTransAction
 * before building the screen, and clear picks an age, presses the button and confirms in the
 * dialog. Each test sets its own profile, and rows of other profiles must survive.
 */
package com.norviro.freefly881.lib.ui.activity.settings;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.ui.fragment.settings.ClearHistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClearHistoryActivityTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private ContentResolver resolver() {
        return FreeFlyApplication.getInstance().getContentResolver();
    }

    private String row(int userId, String number, int daysAgo) {
        ContentValues values = new ContentValues();
        values.put(HistoryRecordsProvider.Columns.CONTACT_NUMBER, number);
        // Dates are relative to now, and the multiplication is done in long: daysAgo 20 gives now
        // minus 1,728,000,000 ms.
        values.put(HistoryRecordsProvider.Columns.DATE, System.currentTimeMillis() - daysAgo * DAY);
        values.put(HistoryRecordsProvider.Columns.USER_ID, userId);
        Uri uri = resolver().insert(HistoryRecordsProvider.URI, values);
        // The new row's id is the last segment of the returned Uri, which matches the _id values
        // that rows() collects.
        return uri.getLastPathSegment();
    }

    /** The current user's history row ids. */
    private Set<String> rows() {
        Set<String> ids = new HashSet<String>();
        // No selection is passed, so the test relies on the provider returning only the current
        // profile's rows; the last assertion of the first test checks this.
        Cursor c = resolver().query(HistoryRecordsProvider.URI, new String[]{"_id"}, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return ids;
    }

    /** As DetailCallsHistoryFragment's menu opens it, with the arguments it gives. */
    private ClearHistoryActivity openFromCallHistory(String key, String value) {
        ClearHistoryFragment fragment = new ClearHistoryFragment();
        Bundle arguments = new Bundle();
        arguments.putString(key, value);
        fragment.setArguments(arguments);
        // A listener that does nothing is registered, so openFragment moves no real fragment; the
        // screen built next finds the fragment and its arguments through FragmentTransAction.
        FragmentTransAction.setTransAction(new FragmentTransAction.TransActionInterface() {
            @Override
            public void removeFragment(Fragment removedFragment) {
            }

            @Override
            public void openFragment(Fragment newFragment) {
            }
        });
        FragmentTransAction.openFragment(fragment);
        return Robolectric.buildActivity(ClearHistoryActivity.class).setup().get();
    }

    private void clear(ClearHistoryActivity activity, int age) {
        ((Spinner) activity.findViewById(R.id.selectTimeSpinner)).setSelection(age);
        activity.findViewById(R.id.clear_history_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = (TextView) dialog.findViewById(android.R.id.title);
        // Checks that the confirmation dialog shows its clear_history title before OK is pressed.
        assertTrue("the dialog shows its title", title.isShown());
        assertEquals(activity.getString(R.string.clear_history), title.getText().toString());
        dialog.findViewById(R.id.dialogButtonOK).performClick();
    }

    @Test
    public void clearsTheRowsOlderThanTheChosenAgeForAllNumbersOrOneNumberOnly() {
        TestSupport.setProfile(5601);
        // The rows at 1, 20, 3 and 10 days keep their ids, because these are the ones expected to
        // survive; the 40- and 400-day rows should go.
        String a1 = row(5601, "8815601001", 1), a20 = row(5601, "8815601001", 20);
        String b3 = row(5601, "8815601002", 3), b10 = row(5601, "8815601002", 10);
        row(5601, "8815601001", 40);
        row(5601, "8815601002", 40);
        row(5601, "8815601003", 400);
        String othersRow = row(5602, "8815601001", 40);

        // From Settings: a new fragment; all numbers, older than one month.
        FragmentTransAction.nullLastFragment();
        ClearHistoryActivity fromSettings = Robolectric.buildActivity(ClearHistoryActivity.class).setup().get();
        ((CheckBox) fromSettings.findViewById(R.id.check_box_all_users)).setChecked(true);
        clear(fromSettings, 4);
        // Older than one month across all numbers: the 40- and 400-day rows of 5601 go, the 1, 3,
        // 10 and 20-day rows stay, and 5602's row is not touched.
        assertEquals(new HashSet<String>(Arrays.asList(a1, a20, b3, b10)), rows());

        // From the call history of 8815601002: that number is chosen; older than one week.
        ClearHistoryActivity fromHistory = openFromCallHistory("ff_extra_contact_number", "8815601002");
        // Only 8815601002's rows are considered: b10 at 10 days is older than a week and goes, b3
        // stays, and a20 stays even though it is older, because it belongs to another number.
        clear(fromHistory, 6);
        assertEquals(new HashSet<String>(Arrays.asList(a1, a20, b3)), rows());

        TestSupport.setProfile(5602);
        // Switching the profile shows that the other user's 40-day row survived both clears.
        assertEquals(new HashSet<String>(Arrays.asList(othersRow)), rows());
    }

    @Test
    public void aContactsNumberIsChosenByTheContactsNameAndOnlyItsRowsGo() {
        TestSupport.setProfile(5603);
        ContentValues contact = new ContentValues();
        contact.put(ContactsProvider.Columns.NUMBER, "8815603001");
        contact.put(ContactsProvider.Columns.FIRST_NAME, "Cora");
        contact.put(ContactsProvider.Columns.LAST_NAME, "Vance");
        contact.put(ContactsProvider.Columns.USER_ID, 5603);
        resolver().insert(ContactsProvider.URI, contact);
        row(5603, "8815603001", 2);
        String kept = row(5603, "8815603002", 2);

        ClearHistoryActivity activity = openFromCallHistory("ff_extra_contact_name", "Cora Vance");
        // The contact-name argument selects that name in the user spinner, so clearing removes its
        // number's rows and keeps the other number's.
        assertEquals("Cora Vance", ((Spinner) activity.findViewById(R.id.selectUserSpinner)).getSelectedItem());
        clear(activity, 0);
        assertEquals(new HashSet<String>(Arrays.asList(kept)), rows());
    }

    @Test
    public void aNumberWithNoHistoryChoosesNobodysRows() {
        TestSupport.setProfile(5604);
        String others = row(5604, "8815604001", 2);

        ClearHistoryActivity activity = openFromCallHistory("ff_extra_contact_number", "8815604002");
        // With no history for the number, the specific-user box stays unchecked and the button
        // press is not confirmed, so the only row, which belongs to another number, remains.
        assertFalse(((CheckBox) activity.findViewById(R.id.check_box_specific_user)).isChecked());
        activity.findViewById(R.id.clear_history_btn).performClick();
        assertEquals(new HashSet<String>(Arrays.asList(others)), rows());
    }
}
