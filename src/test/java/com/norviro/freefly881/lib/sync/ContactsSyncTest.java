/*
 * Drives the sync adapter against the stub server and checks what each sync type writes to the
 * local providers. Server-side changes are made through the same request classes the app uses,
 * authenticated with the current token(). A sync then runs, and the rows are read back by number.
 * The contacts sync has to insert, update and delete rows and refresh avatar files. The black-list
 * sync links entries to local contacts, the profile sync stores the user's own image, and a sync
 * with an expired session must log in again.
 */
package com.norviro.freefly881.lib.sync;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.net.requests.blacklist.AddContactToBlackListRequest;
import com.norviro.freefly881.lib.net.requests.blacklist.RemoveContactFromBlackListRequest;
import com.norviro.freefly881.lib.net.requests.contacts.AddContactsRequest;
import com.norviro.freefly881.lib.net.requests.contacts.DeleteContactRequest;
import com.norviro.freefly881.lib.sqlite.BlackListContactsProvider;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.stub.FreeFlyServer;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static com.norviro.freefly881.lib.ui.activity.contacts.ContactScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** The sync adapter's contacts (1), profile (3), black list (4), both (5) and all (-1) syncs. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    /**
     * The stub server is kept so tests can change profiles and expire sessions behind the app's
     * back.
     */
    private static FreeFlyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
    }

    /**
     * Reads the bytes of the file at the avatarPath stored for the number, so it checks the file
     * on disk and not just the path.
     */
    private static byte[] avatarOf(String number) throws Exception {
        return Files.readAllBytes(new File(value(ContactsProvider.URI, "avatarPath", "number=?", number)).toPath());
    }

    @Test
    public void theContactsSyncInsertsChangesAndDeletesRowsWithTheirAvatars() throws Exception {
        login("8816400001");
        user("8816400002", "Ann", "Lee");
        // The server id returned for Bob is needed later both to check serverId and to delete him
        // on the server.
        String bob = user("8816400003", "Bob", "Ray");
        user("8816400004", "Cy", "Moe");
        uploadImage("8816400002", "first picture".getBytes());
        // Only Ann and Bob are added here; Cy becomes a contact later, so the second sync has a
        // new row to insert.
        new AddContactsRequest(new String[]{"8816400002", "8816400003"}).execute(token());
        sync(SyncAdapter.SYNC_CONTACTS);
        assertEquals(2, count(ContactsProvider.URI, null));
        assertEquals(bob, value(ContactsProvider.URI, "serverId", "number=?", "8816400003"));
        // The avatar file is named by the contact's number under CACHE_DIR.
        assertEquals(FreeFlyApplication.CACHE_DIR + "8816400002", value(ContactsProvider.URI, "avatarPath", "number=?", "8816400002"));
        assertArrayEquals("first picture".getBytes(), avatarOf("8816400002"));

        JsonObject renamed = new JsonObject();
        renamed.addProperty("firstName", "Anne");
        // Only firstName changes on the server, so the second sync must pick up a change in an
        // existing row.
        server.updateProfile("8816400002", renamed);
        uploadImage("8816400002", "second picture".getBytes());
        new DeleteContactRequest(bob).execute(token());
        new AddContactsRequest(new String[]{"8816400004"}).execute(token());
        // This one sync must apply all three kinds of change: Ann's rename and new picture, Bob's
        // removal and Cy's addition.
        sync(SyncAdapter.SYNC_CONTACTS);
        assertEquals("Anne", value(ContactsProvider.URI, "firstName", "number=?", "8816400002"));
        // The second picture replaces the first at the same path, so the avatar is written again
        // and not kept from before.
        assertArrayEquals("second picture".getBytes(), avatarOf("8816400002"));
        assertEquals(0, count(ContactsProvider.URI, "number=?", "8816400003"));
        assertEquals("Cy", value(ContactsProvider.URI, "firstName", "number=?", "8816400004"));
    }

    @Test
    public void theBlackListSyncLinksRowsToContactsTheProfileSyncStoresTheImageAndAllRunsEach() throws Exception {
        login("8816500001");
        user("8816500002", "Dee", "Ray");
        user("8816500003", "Eve", "Fox");
        new AddContactsRequest(new String[]{"8816500002"}).execute(token());
        // One black-list entry is a contact and the other, 5550003, is a number that is not, so
        // both linking cases are covered.
        new AddContactToBlackListRequest("8816500002").execute(token());
        new AddContactToBlackListRequest("5550003").execute(token());
        sync(SyncAdapter.SYNC_CONTACTS_AND_BLACK_LIST);
        // The black-list row stores the local _id of the contact with the same number.
        assertEquals(value(ContactsProvider.URI, "_id", "number=?", "8816500002"),
                value(BlackListContactsProvider.URI, "contactId", "number=?", "8816500002"));
        // A black-listed number with no local contact keeps a null contactId.
        assertNull(value(BlackListContactsProvider.URI, "contactId", "number=?", "5550003"));

        new RemoveContactFromBlackListRequest("5550003").execute(token());
        sync(SyncAdapter.SYNC_BLACK_LIST);
        assertEquals(0, count(BlackListContactsProvider.URI, "number=?", "5550003"));
        // Removing one entry on the server deletes just that row and leaves the contact's entry.
        assertEquals(1, count(BlackListContactsProvider.URI, null));

        uploadImage("8816500001", "my picture".getBytes());
        sync(SyncAdapter.SYNC_PROFILE);
        // where the profile screen reads it
        assertArrayEquals("my picture".getBytes(), Files.readAllBytes(new File(FreeFlyApplication.CACHE_DIR, "8816500001").toPath()));

        new AddContactsRequest(new String[]{"8816500003"}).execute(token());
        new AddContactToBlackListRequest("8816500003").execute(token());
        // The new contact and the new black-list entry both come from this one full sync, and the
        // link check shows the contact exists by the time the entry is linked.
        sync(SyncAdapter.SYNC_ALL);
        assertEquals(value(ContactsProvider.URI, "_id", "number=?", "8816500003"),
                value(BlackListContactsProvider.URI, "contactId", "number=?", "8816500003"));
    }

    @Test
    public void aBlackListSyncWhoseSessionExpiredLogsInAgain() throws Exception {
        login("8816500011");
        String expired = token();
        // The server no longer accepts the token saved before.
        server.expireSession(expired);
        sync(SyncAdapter.SYNC_BLACK_LIST);
        // A changed token shows the sync logged in again and did not just fail.
        assertNotEquals(expired, token());
    }
}
