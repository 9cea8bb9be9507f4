/*
 * Helpers that the UI tests import statically. login prepares the stub server user and makes
 * AsyncTasks run in line. main and open build activities through Robolectric and then run the main
 * looper. contact and call insert provider rows for the current profile, and rows, header, text
 * and shown read what the screens display. tap, longPress, clickActionItem and pullRequestsSync
 * drive input. login must come first, because contact and call read the logged-in profile id and
 * login empties the queue of started activities.
 */
package com.norviro.freefly881.lib.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as a logged-in user sees it, and the rows the app keeps for that user. */
final class MainScreens {
    /**
     * One hour in milliseconds, 60 * 60 * 1000.
     */
    static final long HOUR = 3600000L;

    private MainScreens() {
    }

    static FreeFlyApplication app() {
        return FreeFlyApplication.getInstance();
    }

    /** Logs number in on the login screen; the loaders of the screens then run in line. */
    static void login(String number) throws Exception {
        // AsyncTasks run on the calling thread, so the screens' loaders finish before control
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The password given here is the one logIn uses on the next line.
        TestSupport.server().addUser(number, number + "@mail.example", "secret123", "Max", "Main", "individual");
        TestSupport.logIn(number, "secret123");
        // Drops the screens the login started, so getNextStartedActivity later sees only what the
        // test caused.
        shadowOf(app()).clearNextStartedActivities();
    }

    static MainActivity main(Intent intent) {
        // setup takes the activity through create, start and resume, and idle then runs what those
        // steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static MainActivity main() {
        return main(new Intent("com.norviro.freefly881.mainactivity.start"));
    }

    /** The fragment a tab shows now. */
    static Fragment shown(Activity activity) {
        // Returns the first fragment in manager order that is added and not detached, or null when
        // there is none.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.isAdded() && !fragment.isDetached()) {
                return fragment;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** The screen the app started last, started as Android would start it. */
    static <T extends Activity> T open(Class<T> type) {
        // Takes the next started intent off the queue and fails if there is none or it names
        // another class.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " was not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static long contact(String number, String firstName, String lastName, boolean favourite) {
        ContentValues values = new ContentValues();
        values.put(ContactsProvider.Columns.NUMBER, number);
        values.put(ContactsProvider.Columns.FIRST_NAME, firstName);
        values.put(ContactsProvider.Columns.LAST_NAME, lastName);
        values.put(ContactsProvider.Columns.IS_FAVORITE, favourite ? 1 : 0);
        values.put(ContactsProvider.Columns.USER_ID, app().getProfileId());
        // The new row's id is the last path segment of the URI returned by insert.
        return Long.parseLong(app().getContentResolver().insert(ContactsProvider.URI, values).getLastPathSegment());
    }

    /** A history row as the call screens and the syncs write it. */
    static long call(String number, int status, long date, long durationSeconds, String records, String voiceMail) {
        ContentValues values = new ContentValues();
        values.put(HistoryRecordsProvider.Columns.CONTACT_NUMBER, number);
        values.put(HistoryRecordsProvider.Columns.STATUS_CODE, status);
        values.put(HistoryRecordsProvider.Columns.DATE, date);
        // stored as the call screen stores it: a time of day of that many seconds
        values.put(HistoryRecordsProvider.Columns.CALL_DURATION, durationSeconds * 1000 - TimeZone.getDefault().getOffset(0));
        values.put(HistoryRecordsProvider.Columns.RECORDS, records);
        values.put(HistoryRecordsProvider.Columns.VOICE_MAIL_PATH, voiceMail);
        values.put(HistoryRecordsProvider.Columns.USER_ID, app().getProfileId());
        return Long.parseLong(app().getContentResolver().insert(HistoryRecordsProvider.URI, values).getLastPathSegment());
    }

    /** The rows the list shows, laid out. */
    static List<WrapperView> rows(StickyListHeadersListView list) {
        // An exact 480 by 4000 layout makes the list create child views; only the rows that fit
        // are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<WrapperView> rows = new ArrayList<WrapperView>();
        // The wrapped ListView's children are the WrapperViews that pair each item with its
        // header.
        for (int i = 0; i < list.getWrappedList().getChildCount(); i++) {
            rows.add((WrapperView) list.getWrappedList().getChildAt(i));
        }
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The header text over the row, or null where the rows share the one above. */
    static String header(WrapperView row) {
        // The header text sits in the header view's text1.
        return row.hasHeader() ? ((TextView) row.getHeader().findViewById(R.id.text1)).getText().toString() : null;
    }

    /** Clicks the item of the action bar (or of its action mode) that reads title. */
    static void clickActionItem(Activity activity, String title) {
        View item = find(activity.getWindow().getDecorView(), title);
        assertNotNull(title + " is not shown", item);
        item.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Depth-first search for a visible TextView with exactly this text; the first match wins.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void tap(StickyListHeadersListView list, int position) {
        // The child index is used as the list position, which matches only while the first row is
        // at the top.
        list.getWrappedList().performItemClick(list.getWrappedList().getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    static void longPress(StickyListHeadersListView list, int position) {
        // The long-click listener is called directly with the same arguments a long press would
        // pass.
        list.getWrappedList().getOnItemLongClickListener().onItemLongClick(list.getWrappedList(),
                list.getWrappedList().getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Pulls the list down as far as the layout asks before it refreshes; the spinner goes after a
     * second, and a sync of that type has been requested for the app's account.
     */
    static void pullRequestsSync(SwipeRefreshLayout layout, int syncType) throws Exception {
        // The sync status for the app's account and authority; its request count is read before
        // the pull.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(FreeFlyApplication.sAccount, "com.norviro.freefly881", true);
        int requests = status.syncRequests;
        // The listener is private, so it is read by reflection and fired as a pull would fire it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // The main looper is moved on one second, after which the spinner must be gone.
        idleFor(1000);
        assertFalse(layout.isRefreshing());
        assertEquals(requests + 1, status.syncRequests);
        // The requested sync carries its type under this extras key.
        assertEquals(syncType, status.syncExtras.getInt("com.norviro.freefly881.app.sync.KEY_SYNC_TYPE"));
    }
}
