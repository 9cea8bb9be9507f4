/*
 * Robolectric tests of the profile screen against the server provided by TestSupport. Users are
 * created and edited on the server, logged in with Settings.login, and the screen is built and
 * then polled until its background loads arrive. Submitting starts a service that the tests run by
 * hand with TestSupport.runStartedServices, after which the server record, the uploaded avatar and
 * the newest UserProvider row are checked. Other cases cover a field over its length limit, a
 * session the server refuses, a picture drawn with native graphics, a business with no names and
 * an empty profile table.
 */
package com.norviro.freefly881.lib.ui.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.sqlite.UserProvider;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * Created once for the class and shared by all tests, which is why each test uses its own
     * number.
     */
    private static FreeFlyServer server;
    private final FreeFlyApplication app = FreeFlyApplication.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A user in the United Kingdom, logged in, whose city the server changed since. */
    private ProfileActivity open(String number) throws Exception {
        JsonObject country = new JsonObject();
        country.addProperty("countryId", "3");
        server.addUser(number, "p" + number + "@mail.example", Settings.PASSWORD, "Tess", "Brown", "individual");
        // The country is set before login and the city after it, so the local copy made at login
        // still has the old city and only a fresh load from the server shows "Leeds".
        server.updateProfile(number, country);
        Settings.login(number, false);
        JsonObject city = new JsonObject();
        city.addProperty("city", "Leeds");
        server.updateProfile(number, city);

        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The city and the country list load separately, so the screen counts as ready only when
        // both have arrived.
        Settings.waitFor(() -> "Leeds".equals(text(activity, R.id.cityEt))
                && ((Spinner) activity.findViewById(R.id.countrySpinner)).getCount() > 0);
        return activity;
    }

    /** The profile stored last, which the app reads as the current one. */
    private Profile stored() {
        // Sorting by _id descending puts the most recently inserted profile first.
        Cursor c = app.getContentResolver().query(UserProvider.URI, Profile.PROFILE_PROJECTION, null, null, "_id DESC");
        c.moveToFirst();
        Profile profile = new Profile(c);
        // The cursor is closed before returning, so the Profile has to be built from it first.
        c.close();
        return profile;
    }

    @Test
    public void editedFieldsAndANewAvatarAreSentAndStored() throws Exception {
        final ProfileActivity activity = open("8818007001");
        assertEquals("8818007001", text(activity, R.id.contactNameTv));
        assertEquals("Tess", text(activity, R.id.fnameEt));
        assertEquals("United Kingdom", text(activity, R.id.countryTv));

        ((EditText) activity.findViewById(R.id.fnameEt)).setText("Tessa");
        ((EditText) activity.findViewById(R.id.cityEt)).setText("York");
        ((EditText) activity.findViewById(R.id.stateEt)).setText("Yorkshire");
        ((ToggleButton) activity.findViewById(R.id.hideInSearchTb)).setChecked(true);

        // A photo from the gallery, cropped.
        activity.findViewById(R.id.contactImageIv).performClick();
        // The avatar click shows a chooser dialog; its gallery option starts a pick for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.chooseGallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result carries a content URI for an image, as a gallery would send back.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A picked image leads straight to a crop request, whose intent is the next one started.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap photo = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The cropped image comes back as a bitmap in the "data" extra; a solid blue 30×30 bitmap
        // is enough here.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        RoundImageLayout avatar = (RoundImageLayout) activity.findViewById(R.id.contactImageIv);
        assertEquals("the picked photo shows in place of the initials", View.VISIBLE, avatar.getImageView().getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_submit);
        // Submitting queues the update as a service; waiting for it to appear before running it
        // keeps the request from being missed.
        Settings.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        TestSupport.runStartedServices();

        JsonObject onServer = server.profile("8818007001");
        assertEquals("Tessa", onServer.get("firstName").getAsString());
        assertEquals("York", onServer.get("city").getAsString());
        assertEquals("Yorkshire", onServer.get("state").getAsString());
        // The country was not edited but is still sent with the update.
        assertEquals("3", onServer.get("countryId").getAsString());
        // The hide-in-search switch is sent as hideMe.
        assertTrue(onServer.get("hideMe").getAsBoolean());
        assertNotNull(server.image("8818007001"));
        assertEquals("Tessa", stored().getFirstName());
        assertEquals("York", stored().getCity());
        // A successful update closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theStoredPictureShowsWithNativeGraphics() throws Exception {
        Bitmap picture = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // A file in the cache folder named after the user's number is what the screen loads as the
        // stored picture.
        FileOutputStream out = new FileOutputStream(new File(FreeFlyApplication.CACHE_DIR, "8818007003"));
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        RoundImageLayout avatar = (RoundImageLayout) open("8818007003").findViewById(R.id.contactImageIv);
        assertEquals(View.VISIBLE, avatar.getImageView().getVisibility());
        // The intrinsic width of 30 matches the bitmap written above.
        assertEquals(30, avatar.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void aBusinessWithoutNamesOrCompanyShowsABlankAvatar() throws Exception {
        // Null first and last names for a business, and an empty company set next, leave nothing
        // to make initials from.
        server.addUser("8818007014", "p8818007014@mail.example", Settings.PASSWORD, null, null, "business");
        JsonObject company = new JsonObject();
        company.addProperty("company", "");
        server.updateProfile("8818007014", company);
        Settings.login("8818007014", false);
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The number appearing in the name field shows the profile has been shown.
        Settings.waitFor(() -> "8818007014".equals(text(activity, R.id.contactNameTv)));
        RoundImageLayout avatar = (RoundImageLayout) activity.findViewById(R.id.contactImageIv);
        assertEquals("", avatar.getTextView().getText().toString());
    }

    @Test
    public void aFieldOverItsLimitShowsItsErrorAndSendsNothing() throws Exception {
        ProfileActivity activity = open("8818007002");
        EditText status = (EditText) activity.findViewById(R.id.statusEt);
        // 33 characters, over the status limit, while the city change would otherwise be sent.
        status.setText("123456789012345678901234567890123");
        ((EditText) activity.findViewById(R.id.cityEt)).setText("York");
        shadowOf(activity).clickMenuItem(R.id.action_submit);

        assertEquals(activity.getString(R.string.error_status_large_length), status.getError().toString());
        // The pause gives any wrongly started update time to show up before checking that none was
        // started.
        Thread.sleep(300);
        assertNull(shadowOf(app).peekNextStartedService());
        // The server keeps its earlier city, so nothing reached it.
        assertEquals("Leeds", server.profile("8818007002").get("city").getAsString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anUpdateTheServerRefusesShowsItsErrorAndKeepsTheScreenAndItsEdits() throws Exception {
        ProfileActivity activity = open("8818007004");
        ((EditText) activity.findViewById(R.id.cityEt)).setText("York");
        // Expired sessions make the server refuse the update, which the screen reports with
        // error_6.
        server.expireSessions("8818007004");
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        // Waits until either the progress dialog has closed or the update service has been queued,
        // whichever happens first.
        Settings.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() || shadowOf(app).peekNextStartedService() != null);
        TestSupport.runStartedServices();

        assertEquals(activity.getString(R.string.error_6), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The edit stays in the field after the failure, so the user can retry.
        assertEquals("York", text(activity, R.id.cityEt));
        assertEquals("Leeds", server.profile("8818007004").get("city").getAsString());
    }

    @Test
    public void anEmptyProfileTableLeavesTheScreenUpWhenTheCountriesAreLoaded() throws Exception {
        server.addUser("8818007005", "p8818007005@mail.example", Settings.PASSWORD, "Tess", "Brown", "individual");
        Settings.login("8818007005", false);
        // Deleting every profile row after login leaves the screen nothing stored to show.
        app.getContentResolver().delete(UserProvider.URI, null, null);
        // The server's copy doesn't come either.
        server.expireSessions("8818007005");
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Settings.waitFor(() -> ((Spinner) activity.findViewById(R.id.countrySpinner)).getCount() > 0);
        // The pause and the idle let late callbacks from both loads run before checking that the
        // screen stayed open.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }
}
