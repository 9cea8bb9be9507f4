/*
 * Static helpers on FreeFlyApplication's single instance and the FreeFlyServer from TestSupport.
 * user() and uploadImage() set state on the server; login() and token() give the app a session.
 * run(), idle() and frame() advance the started services and Robolectric's main looper, which
 * otherwise stay still. details() and next() build screens, and text(), value() and count() read
 * views and content providers. So a test calls run() after an action that sends a request, and
 * frame() before it clicks a menu item.
 */
package com.norviro.freefly881.lib.ui.activity.contacts;

import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.account.FreeFlyAccount;
import com.norviro.freefly881.lib.sync.SyncAdapter;
import com.norviro.freefly881.lib.ui.fragment.contacts.ContactDetailsFragment;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.utils.Util;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the contacts tests share: a logged-in user, the stand-in's users, screens and syncs. */
public final class ContactScreens {
    private ContactScreens() {
    }

    public static FreeFlyApplication app() {
        return FreeFlyApplication.getInstance();
    }

    /** An activated user of the stand-in with these profile fields (keys of user/update_profile). */
    public static String user(String number, String first, String last, String... fields) throws Exception {
        FreeFlyServer server = TestSupport.server();
        String id = server.addUser(number, number + "@mail.example", "secret123", first, last, "individual");
        JsonObject values = new JsonObject();
        for (int i = 0; i < fields.length; i += 2) {
            values.addProperty(fields[i], fields[i + 1]);
        }
        server.updateProfile(number, values);
        return id;
    }

    /** Logs the user in on the login screen; the started services (country sync too) run. */
    public static void login(String number) throws Exception {
        // The user gets only a name. Clearing the started activities afterwards means a test's
        // getNextStartedActivity sees only what it started itself.
        user(number, "Me", "Myself");
        TestSupport.logIn(number, "secret123");
        idle();
        shadowOf(app()).clearNextStartedActivities();
    }

    public static String token() {
        return Util.getSessionToken(app());
    }

    /** Runs the started services, then lets the main thread and the loaders' threads finish. */
    public static void run() throws Exception {
        TestSupport.runStartedServices();
        idle();
    }

    public static void idle() throws Exception {
        // Twenty rounds, each a 5 ms sleep and then running everything queued on the main looper,
        // about 100 ms in all. The sleeps give loader and other threads time to post their results
        // between rounds.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the next frame come, which builds the action bar's menu. */
    public static void frame() {
        // Moves the main looper's clock 100 ms ahead and runs the tasks that fall due, which
        // covers a frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the sync adapter as the sync manager would for a request of this type. */
    public static void sync(int type) {
        Bundle extras = new Bundle();
        // Only the sync type goes into the extras; the account is named "me" and carries
        // FreeFlyAccount.TYPE. The SyncResult is thrown away, so failures are seen only in the
        // providers.
        extras.putInt("com.norviro.freefly881.app.sync.KEY_SYNC_TYPE", type);
        new SyncAdapter(app()).onPerformSync(new Account("me", FreeFlyAccount.TYPE), extras,
                "com.norviro.freefly881", null, new SyncResult());
    }

    /** Opens the details of a stored contact as the contact list does. */
    public static ActivityController<ContactDetailsActivity> details(long contactId) {
        Bundle arguments = new Bundle();
        arguments.putLong("ff_extra_contact_id", contactId);
        arguments.putBoolean("ff_is_new_contact", false);
        return details(arguments);
    }

    /** Opens the details screen with these arguments, as the screen that opens it does. */
    public static ActivityController<ContactDetailsActivity> details(Bundle arguments) {
        // The fragment with its arguments is passed to FragmentTransAction.openFragment before the
        // activity is built. The TransActionInterface registered just before does nothing in
        // either callback. The built ContactDetailsActivity then shows that fragment, and frame()
        // builds its menu.
        ContactDetailsFragment fragment = new ContactDetailsFragment();
        fragment.setArguments(arguments);
        FragmentTransAction.setTransAction(new FragmentTransAction.TransActionInterface() {
            @Override
            public void removeFragment(Fragment removedFragment) {
            }

            @Override
            public void openFragment(Fragment newFragment) {
            }
        });
        FragmentTransAction.openFragment(fragment);
        ActivityController<ContactDetailsActivity> screen = Robolectric.buildActivity(ContactDetailsActivity.class).setup().visible();
        frame();
        return screen;
    }

    /** The screen the activity started last, built as Android would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Takes the last activity started from `from`, asserts it is of the expected class, and
        // builds it from that intent so its extras reach it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The first value of the column in the rows found, or null. */
    public static String value(Uri uri, String column, String selection, String... args) {
        // Asks only for the one column; args may be empty. If there is no row the result is null,
        // and the cursor is closed either way.
        Cursor c = app().getContentResolver().query(uri, new String[]{column}, selection, args, null);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    public static int count(Uri uri, String selection, String... args) {
        // A null selection counts every row of the table.
        Cursor c = app().getContentResolver().query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The user changes the picture on the server, as the profile screen uploads it. */
    public static void uploadImage(String number, byte[] image) throws Exception {
        FreeFlyServer server = TestSupport.server();
        DefaultHttpClient http = new DefaultHttpClient();
        // Logs in over HTTP as the profile screen's owner would. The multipart "input" field
        // carries login, password and uuid as JSON, and the session's auth string is read from
        // result.auth in the reply.
        HttpPost login = new HttpPost(server.baseUrl() + "/auth/authenticate");
        login.setEntity(MultipartEntityBuilder.create()
                .addTextBody("input", "{\"login\":\"" + number + "\",\"password\":\"secret123\",\"uuid\":\"u\"}").build());
        String reply = EntityUtils.toString(http.execute(login).getEntity());
        String auth = new com.google.gson.JsonParser().parse(reply).getAsJsonObject()
                .getAsJsonObject("result").get("auth").getAsString();
        // Posts the picture as the "image" part, with the auth string and an empty input object;
        // consuming the reply's body releases the connection.
        HttpPost post = new HttpPost(server.baseUrl() + "/user/update_profile");
        post.setEntity(MultipartEntityBuilder.create().addTextBody("auth", auth).addTextBody("input", "{}")
                .addBinaryBody("image", image, ContentType.create("image/png"), "a.png").build());
        EntityUtils.consume(http.execute(post).getEntity());
    }
}
