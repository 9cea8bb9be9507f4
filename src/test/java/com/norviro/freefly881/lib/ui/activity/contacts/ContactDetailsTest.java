/*
 * Exercises ContactDetailsActivity, opened through ContactScreens.details, on contacts that the
 * contacts sync has stored. It covers the fields shown; the favourite, block, rename and delete
 * menu items; the avatar dialog's camera, gallery and reset paths; replies that arrive after the
 * screen is destroyed; and a not-added contact whose row id equals a stored contact's. An action
 * writes the local providers at once, but its request runs only when the test calls run(), so
 * server checks always follow run(). closeAndReopen destroys a screen before building a fresh one.
 */
package com.norviro.freefly881.lib.ui.activity.contacts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.net.requests.contacts.AddContactsRequest;
import com.norviro.freefly881.lib.sqlite.BlackListContactsProvider;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.NotAddedContactsProvider;
import com.norviro.freefly881.lib.sync.SyncAdapter;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static com.norviro.freefly881.lib.ui.activity.contacts.ContactScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {
    /**
     * Fetched once for the class; every test logs in its own user.
     */
    private static FreeFlyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
    }

    /** A contact of the logged-in user, stored by the contacts sync; answers its row id. */
    private static long storedContact(String number, String... fields) throws Exception {
        user(number, "Ann", "Lee", fields);
        new AddContactsRequest(new String[]{number}).execute(token());
        sync(SyncAdapter.SYNC_CONTACTS);
        return Long.parseLong(value(ContactsProvider.URI, "_id", "number=?", number));
    }

    /**
     * Takes the screen through pause, stop and destroy, as leaving it would, so whatever it saves
     * on closing is written before the same contact is opened again.
     */
    private static ActivityController<ContactDetailsActivity> closeAndReopen(ActivityController<ContactDetailsActivity> screen, long id) {
        screen.pause().stop().destroy();
        return details(id);
    }

    @Test
    public void aStoredContactShowsItsFieldsAndIsFavouredBlockedUnblockedRenamedAndDeleted() throws Exception {
        login("8816100001");
        // The mobile phone is public, the e-mail isn't, and country id 1 is shown as "United
        // States".
        long id = storedContact("8816100002", "mobilePhone", "15550100", "makeMobilePhonePublic", "true",
                "countryId", "1", "state", "Texas", "city", "Austin", "company", "Lee Ltd", "occupation", "Pilot",
                "aboutMe", "Flies", "myLink", "http://l.example/ann", "website", "http://ann.example", "sign", "Away");
        ActivityController<ContactDetailsActivity> screen = details(id);
        Activity a = screen.get();
        assertEquals("Ann Lee", text(a, R.id.contactNameTv));
        assertEquals("8816100002", text(a, R.id.contactNumberTv));
        // The stored mobile 15550100 is shown with a "+" in front; the private e-mail field shows
        // "hidden".
        assertEquals("+15550100", text(a, R.id.contactPhoneTv));
        assertEquals("United States", text(a, R.id.contactCountryTv));
        assertEquals("Texas Austin hidden", text(a, R.id.contactStateTv) + " " + text(a, R.id.contactCityTv) + " " + text(a, R.id.contactEmailTv));
        assertEquals("http://l.example/ann http://ann.example Pilot Lee Ltd Flies Away", text(a, R.id.contactLinkTv) + " "
                + text(a, R.id.contactWebsiteTv) + " " + text(a, R.id.contactOccupationTv) + " " + text(a, R.id.contactCompanyTv)
                + " " + text(a, R.id.aboutMeTv) + " " + text(a, R.id.contactStatusTv));
        assertEquals("Ann Lee", text(a, R.id.contactDisplayNameEt));
        assertTrue(a.findViewById(R.id.contactDisplayNameEt).isEnabled());

        // The favourite item toggles: the first click sets isFavorite to 1, the second back to 0.
        shadowOf(a).clickMenuItem(R.id.action_add_to_favorite);
        assertEquals("1", value(ContactsProvider.URI, "isFavorite", "_id=" + id));
        shadowOf(a).clickMenuItem(R.id.action_add_to_favorite);
        assertEquals("0", value(ContactsProvider.URI, "isFavorite", "_id=" + id));

        // Block: stored at once, sent, and the screen closes when the server has it.
        shadowOf(a).clickMenuItem(R.id.action_block);
        // The blacklist row is written before run(), holding the contact's _id as contactId. The
        // screen finishes only after run() delivers the server's reply.
        assertEquals(String.valueOf(id), value(BlackListContactsProvider.URI, "contactId", "number='8816100002'"));
        run();
        assertEquals(Arrays.asList("8816100002"), server.blackList("8816100001"));
        assertTrue(a.isFinishing());

        // The same item now unblocks.
        screen = closeAndReopen(screen, id);
        // Reopened after the block, the same menu item unblocks. After run(), the local blacklist
        // (counted with a null selection, so every row) and the server's list are both empty.
        shadowOf(screen.get()).clickMenuItem(R.id.action_block);
        run();
        assertEquals(0, count(BlackListContactsProvider.URI, null));
        assertEquals(Collections.emptyList(), server.blackList("8816100001"));

        // An edited displayed name is kept when the screen closes.
        screen = closeAndReopen(screen, id);
        ((EditText) screen.get().findViewById(R.id.contactDisplayNameEt)).setText("Annie");
        // The name typed into contactDisplayNameEt is stored only when the screen closes. The
        // reopened screen reads it back from displayed_name.
        screen = closeAndReopen(screen, id);
        assertEquals("Annie", value(ContactsProvider.URI, "displayed_name", "_id=" + id));
        assertEquals("Annie", text(screen.get(), R.id.contactDisplayNameEt));

        // Delete: the number goes to the not-added contacts, the server drops the contact, then the row goes.
        shadowOf(screen.get()).clickMenuItem(R.id.action_delete);
        // Delete first copies the contact's first name into NotAddedContactsProvider under its
        // number. The server drops the contact only on run(), and the ContactsProvider row goes
        // after that reply.
        assertEquals("Ann", value(NotAddedContactsProvider.URI, "notAddedFirstName", "notAddedNumber='8816100002'"));
        run();
        assertEquals(Collections.emptyList(), server.contactNumbers("8816100001"));
        assertEquals(0, count(ContactsProvider.URI, "_id=" + id));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheContact() throws Exception {
        login("8816100041");
        long id = storedContact("8816100042");
        ActivityController<ContactDetailsActivity> screen = details(id);
        // Expiring the current token makes the server refuse the delete. The contact stays on the
        // server and in the provider, and the screen stays open.
        server.expireSession(token());
        shadowOf(screen.get()).clickMenuItem(R.id.action_delete);
        run();
        assertEquals(Arrays.asList("8816100042"), server.contactNumbers("8816100041"));
        assertEquals(1, count(ContactsProvider.URI, "_id=" + id));
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void theAvatarDialogTakesAPhotoPicksFromTheGalleryOrResets() throws Exception {
        login("8816100011");
        long id = storedContact("8816100012");
        Activity a = details(id).get();
        RoundImageLayout avatar = (RoundImageLayout) a.findViewById(R.id.contactImageIv);
        // The photo app's crop activity, which the camera's picture goes to.
        ResolveInfo crop = new ResolveInfo();
        crop.activityInfo = new ActivityInfo();
        crop.activityInfo.packageName = "com.example.gallery";
        crop.activityInfo.name = "com.example.gallery.Crop";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), crop);

        avatar.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.takePhoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera reports RESULT_OK with an empty intent. The screen then starts the registered
        // crop component on the URI it gave the camera as EXTRA_OUTPUT.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult cropping = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(new ComponentName("com.example.gallery", "com.example.gallery.Crop"), cropping.intent.getComponent());
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), cropping.intent.getData());

        Bitmap picture = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        // The crop result carries a Bitmap under "data". The screen writes it to the cache dir
        // plus the contact's number, stores that path in avatarPath, and shows that same Bitmap
        // object.
        shadowOf(a).receiveResult(cropping.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        String path = app().getCacheDirString() + "8816100012";
        assertTrue(new File(path).exists());
        assertEquals(path, value(ContactsProvider.URI, "avatarPath", "_id=" + id));
        assertSame(picture, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, avatar.getImageView().getVisibility());

        avatar.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.chooseGallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        // The gallery path uses ACTION_PICK; the picked URI goes straight to a CROP intent as its
        // data.
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent galleryCrop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", galleryCrop.getAction());
        assertEquals(picked, galleryCrop.getData());

        avatar.performClick();
        // Reset deletes the file, sets avatarPath to null and closes the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.resetToDefault).performClick();
        assertFalse(new File(path).exists());
        assertNull(value(ContactsProvider.URI, "avatarPath", "_id=" + id));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void repliesThatComeAfterTheScreenIsGoneAreTakenWithoutACrash() throws Exception {
        login("8816100021");
        long id = storedContact("8816100022");
        ActivityController<ContactDetailsActivity> screen = details(id);
        // All of the user's sessions are expired, so the block is refused. The screen is destroyed
        // before run(), so the reply reaches a destroyed screen, and the server's blacklist stays
        // empty.
        server.expireSessions("8816100021");
        shadowOf(screen.get()).clickMenuItem(R.id.action_block);
        screen.pause().stop().destroy();
        run();
        assertEquals(Collections.emptyList(), server.blackList("8816100021"));

        screen = details(id);
        // The delete is started and the screen destroyed the same way; afterwards no stored row
        // has this id.
        shadowOf(screen.get()).clickMenuItem(R.id.action_delete);
        screen.pause().stop().destroy();
        run();
        assertEquals(0, count(ContactsProvider.URI, "_id=" + id));
    }

    @Test
    public void aNotAddedContactsPhotoNameAndUnblockLeaveTheStoredContactOfTheSameIdAlone() throws Exception {
        login("8816100031");
        long id = storedContact("8816100032");
        // Ola is inserted straight into the not-added table. The assertion below needs her row id
        // to equal Ann's, so any action that looked up the wrong table would touch Ann's row.
        ContentValues caller = new ContentValues();
        caller.put(NotAddedContactsProvider.Columns.NUMBER, "8816100033");
        caller.put(NotAddedContactsProvider.Columns.FIRST_NAME, "Ola");
        caller.put(NotAddedContactsProvider.Columns.LAST_NAME, "Berg");
        long notAddedId = Long.parseLong(app().getContentResolver().insert(NotAddedContactsProvider.URI, caller).getLastPathSegment());
        assertEquals("each table numbers its own rows", id, notAddedId);
        // Ann is blocked first, so the checks below can show that Ola's block and unblock left her
        // entry alone.
        shadowOf(details(id).get()).clickMenuItem(R.id.action_block);
        run();
        String annsAvatar = value(ContactsProvider.URI, "avatarPath", "_id=" + id);

        // Ola's details, as the call history opens them: blocked, then unblocked; Ann stays blocked.
        Bundle arguments = new Bundle();
        // These arguments open a not-added contact the way the call history does;
        // ff_is_contact_not_added is what points the screen at the other table.
        arguments.putBoolean("ff_is_contact_not_added", true);
        arguments.putLong("ff_extra_contact_id", notAddedId);
        arguments.putBoolean("ff_is_new_contact", false);
        shadowOf(details(arguments).get()).clickMenuItem(R.id.action_block);
        run();
        shadowOf(details(arguments).get()).clickMenuItem(R.id.action_block);
        run();
        // After Ola's block and unblock, the server and the local table hold only Ann's number.
        assertEquals(Arrays.asList("8816100032"), server.blackList("8816100031"));
        assertEquals(1, count(BlackListContactsProvider.URI, null));
        assertEquals("8816100032", value(BlackListContactsProvider.URI, "number", null));

        // Her name can't be edited; a new photo is hers.
        Activity a = details(arguments).get();
        // A not-added contact's name field is disabled.
        assertFalse(a.findViewById(R.id.contactDisplayNameEt).isEnabled());
        a.findViewById(R.id.contactImageIv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.chooseGallery).performClick();
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        // The cropped picture is saved as the cache dir plus Ola's number in notAddedAvatarPath,
        // and Ann's avatarPath is unchanged.
        assertEquals(app().getCacheDirString() + "8816100033", value(NotAddedContactsProvider.URI, "notAddedAvatarPath", "_id=" + notAddedId));
        assertEquals(annsAvatar, value(ContactsProvider.URI, "avatarPath", "_id=" + id));
    }
}
