/*
 * Keeps local content-provider tables in step with the server during an Android sync pass.
 * onPerformSync reads a sync type from the extras and runs one or more steps in a fixed order.
 * Most steps fetch a server list with the session token, match it against local rows by a key,
 * collect inserts, updates and deletes into one batch, and apply it through the content resolver
 * before calling notifyChange without a network sync. The contacts step then downloads missing
 * avatars, and the black-list step then links blocked numbers to contact ids. The voice-mail step
 * writes history rows, downloads audio and asks the server to drop its copies.
 */
package com.norviro.freefly881.lib.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.data.gson.results.Contact;
import com.norviro.freefly881.lib.data.gson.results.ScheduledVoiceMailResult;
import com.norviro.freefly881.lib.data.gson.results.VoiceMailResult;
import com.norviro.freefly881.lib.data.model.BlackListContact;
import com.norviro.freefly881.lib.data.model.HistoryCallCell;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.blacklist.GetBlackListRequest;
import com.norviro.freefly881.lib.net.requests.contacts.GetContactRequest;
import com.norviro.freefly881.lib.net.requests.scheduled.GetScheduledVMRequest;
import com.norviro.freefly881.lib.net.requests.update.GetBuildVersionRequest;
import com.norviro.freefly881.lib.net.requests.user.GetProfileRequest;
import com.norviro.freefly881.lib.net.requests.voicemail.GetVoiceMailURLRequest;
import com.norviro.freefly881.lib.net.requests.voicemail.GetVoiceMailsRequest;
import com.norviro.freefly881.lib.net.requests.voicemail.RemoveVoiceMailRequest;
import com.norviro.freefly881.lib.sqlite.BlackListContactsProvider;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.sqlite.ScheduledVoiceMailsProvider;
import com.norviro.freefly881.lib.sqlite.UserProvider;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.GeneralSettingsUtil;
import com.norviro.freefly881.lib.utils.ImportContactUtils;
import com.norviro.freefly881.lib.utils.NotificationSettingsUtil;
import com.norviro.freefly881.lib.utils.Util;
import com.norviro.freefly881.lib.utils.types.ErrorCode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Bundle key under which a caller passes one of the SYNC_ values below; onPerformSync falls
     * back to SYNC_ALL when the key is absent.
     */
    public static final String KEY_SYNC_TYPE = "com.norviro.freefly881.app.sync.KEY_SYNC_TYPE";

    /**
     * Values for KEY_SYNC_TYPE, each choosing which steps onPerformSync runs.
     */
    public static final int SYNC_CONTACTS = 1;
    public static final int SYNC_COUNTRIES = 2;
    public static final int SYNC_PROFILE = 3;
    public static final int SYNC_BLACK_LIST = 4;
    public static final int SYNC_CONTACTS_AND_BLACK_LIST = 5;
    public static final int SYNC_VOICE_MAIL = 6;
    public static final int SYNC_VERSION_CODE = 7;

    /**
     * Default type. It runs profile, contacts, black list, voice mails, scheduled voice mails and
     * version code, in that order.
     */
    public static final int SYNC_ALL = -1;

    /**
     * Resolver used for every query, batch and change notification in this class.
     */
    private final ContentResolver mContentResolver;
    /**
     * Context kept for the Util, settings and notification helpers that take one.
     */
    private Context ctx;

    public SyncAdapter(Context context) {
        // Passing true as autoInitialize lets the base class handle initialize-only sync requests
        // by marking the account syncable, without calling onPerformSync.
        super(context, true);
        DeveloperUtils.michaelLog("SyncAdapter onCreate");
        ctx = context;
        mContentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // A missing key yields SYNC_ALL. For example, extras holding 5 run contacts and then the
        // black list.
        int syncType = extras.getInt(KEY_SYNC_TYPE, SYNC_ALL);
        DeveloperUtils.michaelLog("syncType - " + syncType);
        switch (syncType) {
            case SYNC_ALL:
                // Contacts run before the black list, so black-list linking sees contact rows
                // inserted in the same pass. Each step catches its own errors, so a failing step
                // does not stop the ones after it.
                syncProfile(provider, syncResult);
                syncContacts(provider, syncResult);
                syncBlackList(provider, syncResult);
                syncVoiceMails();
                syncScheduledVM();
                syncVersionCode();
                break;
            case SYNC_CONTACTS:
                syncContacts(provider, syncResult);
                break;
            case SYNC_PROFILE:
                syncProfile(provider, syncResult);
                break;
            case SYNC_BLACK_LIST:
                syncBlackList(provider, syncResult);
                break;
            case SYNC_CONTACTS_AND_BLACK_LIST:
                syncContacts(provider, syncResult);
                syncBlackList(provider, syncResult);
                break;
            case SYNC_VOICE_MAIL:
                syncVoiceMails();
                break;
            // Scheduled voice mails have no type of their own and run only under SYNC_ALL.
            case SYNC_VERSION_CODE:
                syncVersionCode();
        }
    }

    /**
     * Builds a map of server contacts keyed by server id and walks this user's local rows. A row
     * whose serverId is in the map is updated when any compared field differs, and a row not in
     * the map is deleted. Contacts left in the map are inserted. Once the batch is applied,
     * avatars are downloaded.
     */
    private void syncContacts(ContentProviderClient provider, SyncResult syncResult) {
        DeveloperUtils.michaelLog("syncContacts() sessionToken = " + Util.getSessionToken(getContext()));
        final ContentResolver contentResolver = mContentResolver;
        // All operations are collected here and applied in one applyBatch call near the end.
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        try {
            GetContactRequest request = new GetContactRequest();
            Bundle data = request.execute(Util.getSessionToken(getContext()));
            // Every request returns its payload under "request_result"; here it is the server's
            // contact array.
            final Contact[] contacts = (Contact[]) data.getSerializable("request_result");
            DeveloperUtils.michaelLog("contacts count - " + contacts.length);
            // Matched entries are removed from this map while the cursor is walked, so only
            // contacts with no local row remain for the insert loop. A duplicate server id keeps
            // the last contact.
            HashMap<String, Contact> entryMap = new HashMap<>();
            for (Contact c : contacts) {
                entryMap.put(c.getId(), c);
            }
            // The column order here fixes the indexes read in the loop below; change both
            // together.
            String[] PROJECTION = new String[]{
                    "_id",
                    "serverId",
                    "firstName",
                    "lastName",
                    "number",
                    "mobilePhone",
                    "email",
                    "country_id",
                    "aboutMe",
                    "link",
                    "serverAvatarPath",
                    "sign",
                    "company",
                    "userId",
                    "avatarPath",
                    "website",
                    "occupation"
            };
            DeveloperUtils.michaelLog(0);
            // The current user's id scopes both the query and the userId written on inserted rows.
            Profile profile = getProfile();
            String userId = Integer.toString(profile.getId());
            DeveloperUtils.michaelLog(userId);

            Cursor c = contentResolver.query(ContactsProvider.URI, PROJECTION, "userId=?", new String[]{userId}, null);
            assert c != null;
            DeveloperUtils.michaelLog(1);
            while (c.moveToNext()) {
                // numEntries counts every local row examined, whether it is kept, updated or
                // deleted.
                syncResult.stats.numEntries++;
                int id = c.getInt(0);
                // Column 1 is serverId, the key that matches entries in the server map.
                String contactId = c.getString(1);
                String firstName = c.getString(2);
                String lastName = c.getString(3);
                String number = c.getString(4);
                String mobilePhone = c.getString(5);
                String email = c.getString(6);
                String country_id = c.getString(7);
                String aboutMe = c.getString(8);
                String link = c.getString(9);
                String serverAvatarPath = c.getString(10);
                String sign = c.getString(11);
                String company = c.getString(12);
                String avatarPath = c.getString(14);
                String website = c.getString(15);
                String occupation = c.getString(16);

                Contact match = entryMap.get(contactId);
                if (match != null) {
                    DeveloperUtils.michaelLog(match.getSign());
                    // Removing the entry marks the server contact as handled, so it is not
                    // inserted again later.
                    entryMap.remove(contactId);
                    Uri existingUri = ContactsProvider.URI.buildUpon().appendPath(Integer.toString(id)).build();


                    // Only server fields that are non-null are compared. A null server firstName
                    // never triggers an update, even when the local value is "Ann". The state and
                    // city fields are not compared at all, but they are written whenever another
                    // field differs.
                    if ((match.getFirstName() != null && !match.getFirstName().equals(firstName)) ||
                            (match.getLastName() != null && !match.getLastName().equals(lastName)) ||
                            (match.getNumber() != null && !match.getNumber().equals(number)) ||
                            (match.getMobilePhone() != null && !match.getMobilePhone().equals(mobilePhone)) ||
                            (match.getEmail() != null && !match.getEmail().equals(email)) ||
                            (match.getCountryId() != null && !match.getCountryId().equals(country_id)) ||
                            (match.getAboutMe() != null && !match.getAboutMe().equals(aboutMe)) ||
                            (match.getMyLink() != null && !match.getMyLink().equals(link)) ||
                            (match.getImage() != null && !match.getImage().equals(serverAvatarPath)) ||
                            (match.getSign() != null && !match.getSign().equals(sign)) ||
                            (match.getWebsite() != null && !match.getWebsite().equals(website)) ||
                            (match.getOccupation() != null && !match.getOccupation().equals(occupation)) ||
                            (match.getCompany() != null && !match.getCompany().equals(company))
                            ) {

                        // Once an update is triggered, every server field is written, null ones
                        // included, so values skipped by the comparison can be overwritten here.
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newUpdate(existingUri)
                                .withValue("firstName", match.getFirstName())
                                .withValue("lastName", match.getLastName())
                                .withValue("number", match.getNumber())
                                .withValue("email", match.getEmail())
                                .withValue("country_id", match.getCountryId())
                                .withValue("mobilePhone", match.getMobilePhone())
                                .withValue("aboutMe", match.getAboutMe())
                                .withValue("link", match.getMyLink())
                                .withValue("serverAvatarPath", match.getImage())
                                .withValue("sign", match.getSign())
                                .withValue("company", match.getCompany())
                                .withValue("website", match.getWebsite())
                                .withValue("occupation", match.getOccupation())
                                .withValue("state", match.getState())
                                .withValue("city", match.getCity())
                                ;

                        // The avatar folder is the local path up to its last slash; "/x/y/a.png"
                        // gives "/x/y". When the server image changed and that folder does not end
                        // with the app's profile id, avatarPath is blanked. downloadAvatars then
                        // treats the row as missing its avatar and fetches the new image.
                        if (!TextUtils.isEmpty(avatarPath)) {
                            String avatarFolder = avatarPath.substring(0, avatarPath.lastIndexOf("/"));
                            Log.d("avatarsync", "idFromAvatarPath: " + avatarFolder);
                            if (match.getImage() != null && !match.getImage().equals(serverAvatarPath) && !avatarFolder.endsWith(FreeFlyApplication.getInstance().getProfileId())) {
                                builder.withValue("avatarPath", "");
                            }
                        }
                        batch.add(builder.build());

                        syncResult.stats.numUpdates++;
                    }
                } else {
                    // Entry no longer on the server; remove it locally.
                    Uri deleteUri = ContactsProvider.URI.buildUpon().appendPath(Integer.toString(id)).build();
                    batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                    syncResult.stats.numDeletes++;
                }
            }
            c.close();
            DeveloperUtils.michaelLog(2);
            // Maps mobile numbers to display names; it is looked up only for new contacts and is
            // cleared just after the inserts are built.
            HashMap<String, String> importMap = ImportContactUtils.getData(ctx);
            // Add new items
            for (Contact contact : entryMap.values()) {
                // Inserted rows carry serverId and userId, so the next sync can match and scope
                // them. displayed_name is null when the import map has no entry for the mobile
                // number.
                batch.add(ContentProviderOperation.newInsert(ContactsProvider.URI)
                        .withValue("serverId", contact.getId())
                        .withValue("firstName", contact.getFirstName())
                        .withValue("lastName", contact.getLastName())
                        .withValue("number", contact.getNumber())
                        .withValue("mobilePhone", contact.getMobilePhone())
                        .withValue("email", contact.getEmail())
                        .withValue("country_id", contact.getCountryId())
                        .withValue("aboutMe", contact.getAboutMe())
                        .withValue("link", contact.getMyLink())
                        .withValue("serverAvatarPath", contact.getImage())
                        .withValue("sign", contact.getSign())
                        .withValue("company", contact.getCompany())
                        .withValue("website", contact.getWebsite())
                        .withValue("displayed_name", importMap.get(contact.getMobilePhone()))
                        .withValue("occupation", contact.getOccupation())
                        .withValue("state", contact.getState())
                        .withValue("city", contact.getCity())
                        .withValue("userId", userId)
                        .build());
                // numInserts, numUpdates and numDeletes report this pass's changes to the sync
                // framework through syncResult.
                syncResult.stats.numInserts++;
            }

            ImportContactUtils.clearData(ctx);

            DeveloperUtils.michaelLog(3);
            // An empty batch is neither applied nor announced, but avatar download below still
            // runs.
            if (batch.size() != 0) {
                // The batch is sent to the app's provider authority, which resolves the contacts
                // URIs used in each operation.
                contentResolver.applyBatch("com.norviro.freefly881", batch);

                contentResolver.notifyChange(ContactsProvider.URI, // URI where data was modified
                        null, // No local observer
                        false); // IMPORTANT: Do not sync to network
            }

            // This runs after the batch, so rows just inserted, or whose avatarPath was blanked
            // above, are visible to the avatar query.
            downloadAvatars(provider, syncResult);
        } catch (IOException e) {
            DeveloperUtils.michaelLog("io e - " + e.getMessage());
            Log.e(SyncAdapter.class.getName(), e.getMessage(), e);
            syncResult.stats.numIoExceptions++;
        } catch (ServerException se) {
            if (se.getCode() == ErrorCode.AUTH_TOKEN_EXPIRED) {
                Util.updateSessionToken(false);
            }
        } catch (Exception e) {
            DeveloperUtils.michaelLog("e - " + e.getMessage());
        }
    }

    /**
     * Fetches the user's profile and, when it has an image URL, saves that image into the cache
     * folder under the profile's number. An existing file there is kept and not fetched again.
     */
    private void syncProfile(ContentProviderClient provider, SyncResult syncResult) {
        try {
            DeveloperUtils.michaelLog();
            GetProfileRequest request = new GetProfileRequest();
            Bundle data = request.execute(Util.getSessionToken(getContext()));
            Profile profile = (Profile) data.getSerializable("request_result");
            if (profile.getImage() != null) {
                URL url = new URL(profile.getImage());
                // The profile screen shows and uploads the avatar from this folder.
                File extStore = new File(FreeFlyApplication.CACHE_DIR);
                File file = new File(extStore, profile.getNumber());
                // isInsideFolder keeps the file within the cache folder after resolving the name.
                // A number holding "../" that resolves elsewhere is skipped, as is a file that
                // already exists.
                if (isInsideFolder(extStore, file) && !file.exists()) {
                    URLConnection ucon = url.openConnection();
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);

                    // The whole image is read byte by byte into this growable buffer, starting at
                    // 50 bytes. It is written to the file in one call only after the stream ends.
                    ByteArrayBuffer baf = new ByteArrayBuffer(50);

                    int current = 0;
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                    }

                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(baf.toByteArray());
                    fos.close();
                }
            }
        } catch (IOException e) {
            DeveloperUtils.michaelLog("io e - " + e.getMessage());
            Log.e(SyncAdapter.class.getName(), e.getMessage(), e);
            syncResult.stats.numIoExceptions++;
        } catch (ServerException se) {
            if (se.getCode() == ErrorCode.AUTH_TOKEN_EXPIRED) {
                Util.updateSessionToken(false);
            }
        } catch (Exception e) {
            DeveloperUtils.michaelLog("e - " + e.getMessage());
        }
    }

    /**
     * Black-list entries are plain numbers. Each local row for this user is kept when its number
     * is still on the server and deleted otherwise, and numbers not yet stored are inserted.
     * Nothing is updated, because the number is the only field compared.
     */
    private void syncBlackList(ContentProviderClient provider, SyncResult syncResult) {
        DeveloperUtils.michaelLog("syncBlackList() sessionToken = " + Util.getSessionToken(getContext()));
        final ContentResolver contentResolver = mContentResolver;
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        try {
            GetBlackListRequest request = new GetBlackListRequest();
            Bundle data = request.execute(Util.getSessionToken(getContext()));
            final String[] blackListNumbers = (String[]) data.getSerializable("request_result");
            // Keyed by number, so a number the server lists twice produces a single insert.
            HashMap<String, BlackListContact> entryMap = new HashMap<>();
            for (String blackNumber : blackListNumbers) {
                entryMap.put(blackNumber, new BlackListContact(blackNumber));
            }
            String[] PROJECTION = new String[]{
                    "_id",
                    "number"
            };
            Profile profile = getProfile();
            // Without a stored profile the step returns before touching the table, and the fetched
            // list is dropped.
            if (profile == null) {
                return;
            }
            String userId = Integer.toString(profile.getId());
            Cursor c = contentResolver.query(BlackListContactsProvider.URI, PROJECTION, "userId=?", new String[]{userId}, null);
            assert c != null;
            while (c.moveToNext()) {
                syncResult.stats.numEntries++;
                int id = c.getInt(0);
                String number = c.getString(1);

                // Matched numbers leave the map, so only numbers missing locally reach the insert
                // loop.
                BlackListContact match = entryMap.get(number);
                if (match != null) {
                    entryMap.remove(number);
                } else {
                    Uri deleteUri = BlackListContactsProvider.URI.buildUpon().appendPath(Integer.toString(id)).build();
                    batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                    syncResult.stats.numDeletes++;
                }
            }
            c.close();

            // Add new items
            for (BlackListContact blackListContact : entryMap.values()) {
                batch.add(ContentProviderOperation.newInsert(BlackListContactsProvider.URI)
                        .withValue("number", blackListContact.getNumber())
                        .withValue("userId", userId)
                        .build());
                syncResult.stats.numInserts++;
            }

            // Unlike the contacts step, the batch is applied and announced even when it is empty.
            contentResolver.applyBatch("com.norviro.freefly881", batch);
            contentResolver.notifyChange(BlackListContactsProvider.URI, // URI where data was modified
                    null, // No local observer
                    false); // IMPORTANT: Do not sync to network

            // Linking runs after the batch so newly inserted numbers also get a contact id.
            compareBlackNumbersWithExistingContactsByNumber(blackListNumbers);
        } catch (IOException e) {
            Log.e(SyncCountryService.class.getName(), e.getMessage(), e);
            syncResult.stats.numIoExceptions++;
        } catch (ServerException se) {
            if (se.getCode() == ErrorCode.AUTH_TOKEN_EXPIRED) {
                Util.updateSessionToken(false);
            }
        } catch (Exception e) {
            Log.e(SyncCountryService.class.getName(), e.getMessage(), e);
        }
    }

    /**
     * Downloads an avatar for each contact row that has a server avatar URL but no local path. The
     * image is saved as CACHE_DIR/number and that path is recorded in the row. The query has no
     * selection, so rows of every userId are covered.
     */
    private void downloadAvatars(ContentProviderClient provider, SyncResult syncResult) {
        DeveloperUtils.michaelLog();
        final ContentResolver contentResolver = mContentResolver;
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        final String[] PROJECTION = new String[]{
                "_id",
                "serverAvatarPath",
                "avatarPath",
                "number"
        };
        try {
            Cursor c = contentResolver.query(ContactsProvider.URI, PROJECTION, null, null, null);
            assert c != null;
            while (c.moveToNext()) {
                syncResult.stats.numEntries++;
                final long id = c.getLong(0);
                final String serverAvatarPath = c.getString(1);
                String avatarPath = c.getString(2);
                String number = c.getString(3);
                Log.d("Avatarsync", "serverAvatarPath: " + serverAvatarPath + " , avatarPath: " + avatarPath);
                // Rows that already have a local path are skipped. The contacts step blanks that
                // path when a re-download is needed.
                if (serverAvatarPath != null && TextUtils.isEmpty(avatarPath)) {
                    URL url = new URL(serverAvatarPath);

                    File extStore = new File(FreeFlyApplication.CACHE_DIR);
                    File file = new File(extStore, number);
                    // A number that would place the file outside the cache folder skips the row
                    // entirely, so its path stays empty.
                    if (!isInsideFolder(extStore, file)) {
                        continue;
                    }
                    // Deleting first makes createNewFile succeed for a stale file, so the new
                    // image replaces it.
                    if (file.exists()) {
                        file.delete();
                    }
                    if (file.createNewFile()) {
                        InputStream is = url.openConnection().getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);

                        ByteArrayBuffer baf = new ByteArrayBuffer(50);

                        int current = 0;
                        while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                        }

                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(baf.toByteArray());
                        fos.close();
                    }
                    // The path is recorded even when createNewFile returned false and nothing was
                    // downloaded.
                    batch.add(ContentProviderOperation
                            .newUpdate(ContactsProvider.URI.buildUpon().appendPath(Long.toString(id)).build())
                            .withValue("avatarPath", file.toString())
                            .build());
                }
            }
            c.close();

            contentResolver.applyBatch("com.norviro.freefly881", batch);
            contentResolver.notifyChange(ContactsProvider.URI, null, false);
        } catch (Exception e) {
            DeveloperUtils.michaelLog(e);
        }
    }

    /**
     * Links black-list rows to local contacts by exact string equality of numbers. The matching
     * contact's _id is stored in each black-list row's contactId column.
     */
    private void compareBlackNumbersWithExistingContactsByNumber(String[] blackListNumbers) {

        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        final String[] PROJECTION = new String[]{
                "_id",
                "number",
        };

        Profile profile = getProfile();
        if (profile == null) {
            return;
        }
        String userId = Integer.toString(profile.getId());
        Cursor c = mContentResolver.query(ContactsProvider.URI, PROJECTION, "userId=?", new String[]{userId}, null);
        assert c != null;

        // Maps each of this user's contact _id values, as strings, to that contact's number.
        HashMap<String, String> entryContactsMap = new HashMap<>();
        while (c.moveToNext()) {
            entryContactsMap.put("" + c.getInt(0), c.getString(1));
        }
        c.close();

        //compare contact numbers with blackNumbers
        ArrayList<BlackListContact> blackListContactsList = new ArrayList<>();

        // Every blocked number is compared with every contact. A number shared by two contacts
        // yields two matches, and the later update to the same black-list row wins when the batch
        // applies in order.
        for (int i = 0; i < blackListNumbers.length; i++) {
            for (Map.Entry<String, String> entry : entryContactsMap.entrySet()) {
                String contactId = entry.getKey();
                String contactNumber = entry.getValue();
                if (blackListNumbers[i].equals(contactNumber)) {
                    BlackListContact blackListContact = new BlackListContact(blackListNumbers[i], "" + contactId);
                    blackListContactsList.add(blackListContact);
                }
            }
        }

// update black list table by contact ids
        final String[] PROJECTION_BLACK_LIST = new String[]{
                "_id",
                "number",
        };

        // For each match, the whole black-list table is queried again with no userId filter. Every
        // row holding that number gets the contact id.
        for (BlackListContact blContact : blackListContactsList) {
            Cursor blackCursor = mContentResolver.query(BlackListContactsProvider.URI, PROJECTION_BLACK_LIST, null, null, null);
            assert c != null;

            while (blackCursor.moveToNext()) {
                int id = blackCursor.getInt(0);
                String number = blackCursor.getString(1);
                if (number.equals(blContact.getNumber())) {
                    batch.add(ContentProviderOperation.newUpdate(BlackListContactsProvider.URI.buildUpon().appendPath(Integer.toString(id)).build())
                            .withValue("contactId", blContact.getContactsId())
                            .build());
                }
            }
            blackCursor.close();
        }

        // Apply failures are only printed, and the change notification still goes out.
        try {
            mContentResolver.applyBatch("com.norviro.freefly881", batch);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }

        mContentResolver.notifyChange(BlackListContactsProvider.URI, // URI where data was modified
                null, // No local observer
                false); // IMPORTANT: Do not sync to network
    }

    /**
     * Public so it can run outside a sync pass. It fetches pending voice mails and handles each
     * one completely before moving to the next.
     */
    public void syncVoiceMails() {

        try {
            DeveloperUtils.michaelLog();
            Log.e("VM", "syncVoiceMails()");
            GetVoiceMailsRequest request = new GetVoiceMailsRequest();
            Bundle data = request.execute(Util.getSessionToken(ctx));
            final VoiceMailResult.VoiceMail[] voiceMails = (VoiceMailResult.VoiceMail[]) data.getSerializable("request_result");
            DeveloperUtils.michaelLog("syncVoiceMails() voiceMails count - " + voiceMails.length);
            Log.e("VM", "syncVoiceMails() voiceMails count - " + voiceMails.length);

            // Order per voice mail matters. The history row is written first so downloadVoiceMail
            // can attach the file path to it, and deleteVMFromServer only removes the server copy
            // when that row holds the downloaded file's path.
            for (VoiceMailResult.VoiceMail voiceMail : voiceMails) {
                // When Util.isNumberInDB and Util.isNumberNotAdded both return false,
                // Util.downloadContactInfo is called for the sender before the history row is
                // written.
                String number = voiceMail.getUser();
                if (!Util.isNumberInDB(ctx, number) && !Util.isNumberNotAdded(ctx, number)) {
                    Util.downloadContactInfo(ctx, number);
                }
                writeVMtoDB(voiceMail);
                // The result is null when the URL request failed. downloadVoiceMail then stores no
                // path, so the next step leaves the server copy in place.
                String mailUrl = getVoiceMailURL(voiceMail);
                downloadVoiceMail(mailUrl, voiceMail);
                deleteVMFromServer(voiceMail);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VM", "syncVoiceMails() exception");
        }
    }

    /**
     * Inserts a history row for this voice mail unless a row with the same voice_mail_name already
     * exists for any user. This keeps repeated syncs from adding duplicates.
     */
    private void writeVMtoDB(VoiceMailResult.VoiceMail voiceMail) {
        Profile profile = getProfile();
        String userId = Integer.toString(profile.getId());
        try {
            final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            // A single-entry map used as a set: a name found in the table removes it, so the
            // insert loop does nothing.
            HashMap<String, VoiceMailResult.VoiceMail> entryMap = new HashMap<>();
            entryMap.put(voiceMail.getFileName(), voiceMail);
            String[] PROJECTION = new String[]{
                    "voice_mail_name"};
            Cursor c = mContentResolver.query(HistoryRecordsProvider.URI, PROJECTION, null, null, null);
            assert c != null;
            while (c.moveToNext()) {
                String voiceMailName = c.getString(0);
                VoiceMailResult.VoiceMail match = entryMap.get(voiceMailName);
                if (match != null) {
                    entryMap.remove(voiceMailName);
                }
            }
            c.close();
            for (VoiceMailResult.VoiceMail mail : entryMap.values()) {
                String notParcedDate = mail.getDate();
                // Parses the server timestamp, including a numeric zone offset such as +0000, into
                // epoch milliseconds.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
                Date date = dateFormat.parse(notParcedDate);
                long dateLong = date.getTime();
                // The length string is parsed as a bare seconds field. "45" gives a Date 45
                // seconds after midnight of the epoch day in the default time zone, and getTime
                // returns that in milliseconds. Lenient parsing lets "90" roll over to 90 seconds.
                long duration = new SimpleDateFormat("ss").parse(mail.getLength()).getTime();
                // The status code marks the row as an incoming voice mail, and voice_mail_name is
                // the key later steps look it up by.
                batch.add(ContentProviderOperation.newInsert(HistoryRecordsProvider.URI)
                        .withValue("contact_number", mail.getUser())
                        .withValue("call_date", dateLong)
                        .withValue("call_duration", duration)
                        .withValue("status_code", HistoryCallCell.INCOMING_VOICE_MAIL_CODE)
                        .withValue("userId", userId)
                        .withValue("voice_mail_name", mail.getFileName())
                        .build());
            }
            mContentResolver.applyBatch("com.norviro.freefly881", batch);
            mContentResolver.notifyChange(HistoryRecordsProvider.URI, // URI where data was modified
                    null, // No local observer
                    false); // IMPORTANT: Do not sync to network

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VM", "writeVMtoDB() exception");
        }
    }

    /**
     * Asks the server for this voice mail's download URL. It returns null when the request throws.
     */
    private String getVoiceMailURL(VoiceMailResult.VoiceMail voiceMail) {
        String voiceMailURL = null;

        try {
            GetVoiceMailURLRequest request = new GetVoiceMailURLRequest(voiceMail.getFileName());
            Bundle data = request.execute(Util.getSessionToken(ctx));
            voiceMailURL = (String) data.getSerializable("request_result");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VM", "getVoiceMailURL() exception");
        }
        return voiceMailURL;
    }

    /**
     * Finds the history row for this voice mail, downloads the audio into the user's voice-mail
     * folder if the file is not there yet, and stores the file path in the row. A new download
     * also raises a notification.
     */
    private void downloadVoiceMail(String vmUrl, VoiceMailResult.VoiceMail voiceMail) {
        DeveloperUtils.michaelLog();
        final ContentResolver contentResolver = mContentResolver;
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // The indexes read from the cursor below are tied to how HistoryRecordsProvider answers
        // this projection. Keep them in step if it changes.
        final String[] PROJECTION = new String[]{
                "JOIN",
                "history_contacts._id",
                "voice_mail_name",
                "history_contacts.contact_number",
                "firstName",
                "lastName"
        };

        // Receive file. A file whose download fails is deleted again, so the next sync fetches it.
        File partFile = null;
        try {
            Cursor c = contentResolver.query(HistoryRecordsProvider.URI, PROJECTION, "voice_mail_name=?", new String[]{voiceMail.getFileName()}, null);
            assert c != null;
            while (c.moveToNext()) {
                String voiceMailName = c.getString(1);
                DeveloperUtils.michaelLog(voiceMailName);
                // The name is checked again on top of the query's selection, so only an exact
                // match is processed.
                if (voiceMail.getFileName().equals(voiceMailName)) {
                    int id = c.getInt(0);
                    DeveloperUtils.michaelLog(voiceMailName + "COLUMN_ID: 0");
                    if (vmUrl != null) {
                        URL url = new URL(vmUrl);

                        // The file is named after the last path segment of the server file name,
                        // inside the folder from GeneralSettingsUtil.
                        File extStore = new File(GeneralSettingsUtil.getVoiceMailFolder(ctx) + File.separator);
                        File file = new File(extStore, getFileName(voiceMail.getFileName()));
                        // An existing file is not fetched again and raises no notification, but
                        // its path is still written below.
                        if (!file.exists()) {
                            if (file.createNewFile()) {
                                DeveloperUtils.michaelLog("createNewFile " + file);
                                // partFile is set while streaming and cleared after both streams
                                // close, so the catch block deletes only a file cut off
                                // mid-download.
                                partFile = file;
                                InputStream is = url.openConnection().getInputStream();
                                BufferedInputStream bis = new BufferedInputStream(is, 20 * 1024);
                                FileOutputStream fos = new FileOutputStream(file);
                                final int BUF_SIZE = 20480; // 20 KB buffer
                                int actual = 0;
                                byte[] baf = new byte[BUF_SIZE];
                                // Each pass writes the previous chunk and then reads the next; the
                                // first pass writes zero bytes. The loop ends when read returns
                                // -1.
                                while (actual != -1) {
                                    fos.write(baf, 0, actual);
                                    actual = bis.read(baf, 0, BUF_SIZE);
                                }
                                fos.close();
                                bis.close();
                                partFile = null;
                                // The notification text joins the value at index 3 and the value
                                // at index 4 with a space, only when the first is non-null;
                                // otherwise null is passed.
                                String notificationName = c.getString(3);
                                if (notificationName != null) {
                                    notificationName = notificationName + " " + c.getString(4);
                                }
                                DeveloperUtils.michaelLog("notificationName " + notificationName);
                                NotificationSettingsUtil.startNotification(ctx, NotificationSettingsUtil.VOICE_MAIL_TYPE, c.getString(2), notificationName);
                            }
                        }
                        // The path update is queued whether the file was just downloaded or
                        // already present.
                        String fileName = file.toString();
                        batch.add(ContentProviderOperation
                                .newUpdate(HistoryRecordsProvider.URI.buildUpon().appendPath(Integer.toString(id)).build())
                                .withValue("voice_mail_path", fileName)
                                .build());
                    }
                }
            }
            c.close();
            Log.e("VM", "downloadVoiceMail() VM has been downloaded");

            contentResolver.applyBatch("com.norviro.freefly881", batch);
            contentResolver.notifyChange(HistoryRecordsProvider.URI, null, false);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VM", "downloadVoiceMail() exception");
            if (partFile != null) {
                partFile.delete();
            }
        }
    }

    /**
     * Returns the text after the last slash: "a/b/c.wav" gives "c.wav", and a name with no slash
     * is returned whole. Because split drops trailing empty strings, "a/b/" gives "b".
     */
    private String getFileName(String src) {
        String[] parts = src.split("/");

        return parts[parts.length - 1];
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and symbolic links. The
     * appended separator stops a sibling from matching by prefix: a folder "/d/cache" becomes
     * "/d/cache/", which "/d/cache2/x" does not start with. Throws IOException when a canonical
     * path cannot be resolved.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Scans every history row and sends a remove request for each row whose name equals this voice
     * mail's file name and whose voice_mail_path is non-empty. Two such rows send two requests.
     */
    private void deleteVMFromServer(VoiceMailResult.VoiceMail voiceMail) {
        DeveloperUtils.michaelLog();
        Log.e("VM", "deleteVMFromServer()");
        final String[] PROJECTION = new String[]{
                "voice_mail_name",
                "voice_mail_path",
        };

        Cursor c = mContentResolver.query(HistoryRecordsProvider.URI, PROJECTION, null, null, null);
        assert c != null;
        while (c.moveToNext()) {
            String name = c.getString(0);
            if (!TextUtils.isEmpty(name) && name.equals(voiceMail.getFileName()) && !TextUtils.isEmpty(c.getString(1))) {
                DeveloperUtils.michaelLog("delete vm: " + name);
                Log.e("VM", "deleteVMFromServer() delete vm: " + name);
                RemoveVoiceMailRequest request = new RemoveVoiceMailRequest(voiceMail.getFileName());
                Bundle data;
                try {
                    // The result is read and discarded. A failed request is logged, and the scan
                    // goes on to the remaining rows.
                    data = request.execute(Util.getSessionToken(ctx));
                    data.getSerializable("request_result");
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Log.e("VM", "deleteVMFromServer() exception");
                }
            }
        }
        c.close();

    }

    /**
     * Mirrors the server's scheduled voice mails into the local table, keyed by file name against
     * received_name. Matched rows get a changed delivery date, unmatched rows are deleted, and new
     * ones are inserted.
     */
    public void syncScheduledVM() {
        String userId = null;
        Profile profile = getProfile();
        // Without a profile userId stays null, and new rows are inserted with a null userId.
        if (profile != null) {
            userId = Integer.toString(profile.getId());
        }

        try {
            DeveloperUtils.michaelLog();
            Log.e("VM", "syncScheduledVM()");
            GetScheduledVMRequest request = new GetScheduledVMRequest();
            Bundle data = request.execute(Util.getSessionToken(ctx));
            final ScheduledVoiceMailResult.ScheduledVoiceMail[] scheduledVM = (ScheduledVoiceMailResult.ScheduledVoiceMail[]) data.getSerializable("request_result");
            DeveloperUtils.michaelLog("scheduledVM count - " + scheduledVM.length);
            Log.e("VM", "syncScheduledVM() scheduledVM count - " + scheduledVM.length);
            final ArrayList<ContentProviderOperation> batch = new ArrayList<>();

            // Matched entries are removed while the table is walked, so only unmatched server
            // mails reach the insert loop.
            HashMap<String, ScheduledVoiceMailResult.ScheduledVoiceMail> entryMap = new HashMap<>();
            for (ScheduledVoiceMailResult.ScheduledVoiceMail mail : scheduledVM) {
                entryMap.put(mail.getFileName(), mail);
            }

            String[] PROJECTION = new String[]{
                    "_id",
                    "delivery_date",
                    "received_name"
            };

            Cursor c = mContentResolver.query(ScheduledVoiceMailsProvider.URI, PROJECTION, null, null, null);
            assert c != null;
            while (c.moveToNext()) {
                int id = c.getInt(0);
                long dateOfDeliveryDB = c.getLong(1);
                String scheduledName = c.getString(2);

                ScheduledVoiceMailResult.ScheduledVoiceMail match = entryMap.get(scheduledName);
                if (match != null) {
                    // A null delivery date keeps the stored one.
                    long matchDate = match.getDeliveryDate() == null ? dateOfDeliveryDB : convertDateFromServerToDB(match.getDeliveryDate());
                    entryMap.remove(scheduledName);
                    Uri existingUri = ScheduledVoiceMailsProvider.URI.buildUpon().appendPath(Integer.toString(id)).build();


                    // The update is queued only when the server sent a delivery date and it
                    // differs from the stored one. For example, a stored 1000 against a server
                    // 2000 updates the row to 2000.
                    if (match.getDeliveryDate() != null && matchDate != dateOfDeliveryDB) {
                        batch.add(ContentProviderOperation.newUpdate(existingUri).withValue("delivery_date", matchDate).build());
                    }
                } else {
                    // Entry no longer on the server; remove it locally.

                    Uri deleteUri = ScheduledVoiceMailsProvider.URI.buildUpon().appendPath(Integer.toString(id)).build();
                    // Rows whose received_name the server no longer lists are deleted; this step
                    // does not count them in syncResult.
                    batch.add(ContentProviderOperation.newDelete(deleteUri).build());

                }
            }
            c.close();

            // Add new items
            for (ScheduledVoiceMailResult.ScheduledVoiceMail mail : entryMap.values()) {
                // Creation and delivery dates share the timestamp pattern used for voice-mail
                // history. Any parse failure in this loop skips the apply below, so no change from
                // this pass reaches the table.
                String notParcedCreationDate = mail.getDate();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
                long creationDateLong = dateFormat.parse(notParcedCreationDate).getTime();
                String notParcedDeliveryDate = mail.getDeliveryDate();
                long deliveryDateLong = dateFormat.parse(notParcedDeliveryDate).getTime();
                // Length uses the same seconds-only parse as voice-mail history rows.
                long length = new SimpleDateFormat("ss").parse(mail.getLength()).getTime();
                batch.add(ContentProviderOperation.newInsert(ScheduledVoiceMailsProvider.URI)
                        .withValue("number", mail.getTarget())
                        .withValue("creation_date", creationDateLong)
                        .withValue("delivery_date", deliveryDateLong)
                        .withValue("length", length)
                        .withValue("userId", userId)
                        .withValue("received_name", mail.getFileName())
                        .build());
            }

            mContentResolver.applyBatch("com.norviro.freefly881", batch);
            mContentResolver.notifyChange(ScheduledVoiceMailsProvider.URI, // URI where data was modified
                    null, // No local observer
                    false); // IMPORTANT: Do not sync to network

        } catch (ServerException se) {
            if (se.getCode() == ErrorCode.AUTH_TOKEN_EXPIRED) {
                Util.updateSessionToken(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VM", "syncScheduledVM() exception");
        }
    }

    /**
     * Fetches the server's build version string and stores it through Util.setVersionCode.
     */
    private void syncVersionCode() {
        DeveloperUtils.michaelLog();
        try {
            GetBuildVersionRequest request = new GetBuildVersionRequest();
            Bundle data = request.execute(Util.getSessionToken(getContext()));
            String versionCode = (String) data.getSerializable("request_result");
            Util.setVersionCode(ctx, versionCode);
        } catch (ServerException se) {
            if (se.getCode() == ErrorCode.AUTH_TOKEN_EXPIRED) {
                Util.updateSessionToken(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VM", "syncScheduledVM() exception");
        }
    }

    /**
     * Converts a server timestamp into epoch milliseconds. A ParseException is logged here and
     * leaves the Date null. The exception getTime then throws reaches the catch in
     * syncScheduledVM.
     */
    private long convertDateFromServerToDB(String unformattedDate) {
        Date deliveryDateReceived = null;
        try {
            deliveryDateReceived = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ").parse(unformattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e("VM", "convertDateFromServerToDB() exception");
        }
        assert deliveryDateReceived != null;
        return deliveryDateReceived.getTime();
    }

    /**
     * Treats the user-table row with the highest _id as the current user. It returns null when the
     * table has no rows.
     */
    private Profile getProfile() {

        Cursor cursor = mContentResolver.query(UserProvider.URI, Profile.PROFILE_PROJECTION, null, null, "_id DESC");
        DeveloperUtils.michaelLog("cursor - " + cursor + " cursor.count - " + cursor.getCount());
        if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {

            return new Profile(cursor);
        }
        return null;
    }
}
