/*
 * Pulls voice mails and scheduled voice mails from the server and mirrors them into the local
 * history and scheduled tables through content providers. Each intent runs the voice mail pass and
 * then the scheduled pass. For each voice mail, the first pass does several steps in order. It
 * inserts a history row if none has the mail's file name, asks the server for a download URL,
 * saves the audio under the voice mail folder, records the file path in the row, and only then
 * removes the mail from the server. The scheduled pass matches local rows to server entries by
 * file name: it updates changed delivery dates, deletes rows the server no longer lists and
 * inserts new entries. The voice mail pass sets the shared resolver, context and user id fields
 * that the helpers and the scheduled inserts read.
 */
package com.norviro.freefly881.lib.sync;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.data.gson.results.ScheduledVoiceMailResult;
import com.norviro.freefly881.lib.data.gson.results.VoiceMailResult;
import com.norviro.freefly881.lib.data.model.HistoryCallCell;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.scheduled.GetScheduledVMRequest;
import com.norviro.freefly881.lib.net.requests.voicemail.GetVoiceMailURLRequest;
import com.norviro.freefly881.lib.net.requests.voicemail.GetVoiceMailsRequest;
import com.norviro.freefly881.lib.net.requests.voicemail.RemoveVoiceMailRequest;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.sqlite.ScheduledVoiceMailsProvider;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.GeneralSettingsUtil;
import com.norviro.freefly881.lib.utils.NotificationSettingsUtil;
import com.norviro.freefly881.lib.utils.Util;
import com.norviro.freefly881.lib.utils.types.ErrorCode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so two sync passes
 * never run at once on these instance fields.
 */
public class SyncVmService extends IntentService {

    /**
     * Assigned only in syncVoiceMailManual, never in the constructor. writeVMtoDB,
     * downloadVoiceMail and deleteVMFromServer read it, so they depend on that call having run
     * first.
     */
    private ContentResolver mContentResolver;
    /**
     * Profile id stamped on every inserted history and scheduled row. syncScheduledVmManual reads
     * it from here rather than fetching it, so it relies on the voice mail pass having run earlier
     * on the same instance.
     */
    private String userId;
    private Context ctx;

    /**
     * The name given to the superclass labels the IntentService worker thread.
     */
    public SyncVmService() {
        super("SyncVmService");
    }

    /**
     * Both passes run in sequence on the worker thread. The scheduled pass still runs after a
     * failed voice mail pass, because each pass catches its own exceptions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        syncVoiceMailManual(this, getContentResolver());
        syncScheduledVmManual(this, getContentResolver());
    }

    public void syncVoiceMailManual(Context ctx, ContentResolver mContentResolver) {
        // Re-read on each call, so a profile change between syncs is picked up by the next pass.
        userId = FreeFlyApplication.getInstance().getProfileId();
        this.mContentResolver = mContentResolver;
        this.ctx = ctx;
        try {
            DeveloperUtils.michaelLog();
            Log.e("VM", "syncVoiceMailManual()");
            GetVoiceMailsRequest request = new GetVoiceMailsRequest();
            // The array comes back in the result bundle under "request_result". A null result
            // throws at the length read below and is only logged, as is any failure thrown
            // directly inside this loop; mails not yet reached wait for the next sync.
            VoiceMailResult.VoiceMail[] voiceMails = (VoiceMailResult.VoiceMail[]) request
                    .execute(Util.getSessionToken(ctx))
                    .getSerializable("request_result");
            DeveloperUtils.michaelLog("syncVoiceMailManual() voiceMails count - " + voiceMails.length);
            Log.e("VM", "syncVoiceMailManual() voiceMails count - " + voiceMails.length);
            for (VoiceMailResult.VoiceMail voiceMail : voiceMails) {
                String number = voiceMail.getUser();
                // Contact details are fetched only for a number that is neither stored locally nor
                // flagged by isNumberNotAdded, so a known number costs no request.
                if (!Util.isNumberInDB(ctx, number) && !Util.isNumberNotAdded(ctx, number))
                    Util.downloadContactInfo(ctx, number);
                // The row must exist before the next two steps. downloadVoiceMail finds the row by
                // file name to store the path, and deleteVMFromServer only deletes when a row with
                // that name holds the downloaded file's path.
                writeVMtoDB(voiceMail);
                // A failed URL request yields null, which makes downloadVoiceMail queue no path.
                // deleteVMFromServer then sends no remove request, so the mail stays on the server
                // for a later sync.
                String mailUrl = getVoiceMailURL(voiceMail);
                downloadVoiceMail(mailUrl, voiceMail);
                deleteVMFromServer(voiceMail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VM", "syncVoiceMailManual() exception");
        }
    }

    /**
     * Inserts one history row for this mail unless some row already has the same voice_mail_name,
     * so repeated syncs of a mail the server still lists add no duplicates. A date or length that
     * fails to parse is caught here and no row is written, which in turn blocks both the download
     * and the server delete.
     */
    private void writeVMtoDB(VoiceMailResult.VoiceMail voiceMail) {
        try {
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            HashMap<String, VoiceMailResult.VoiceMail> entryMap = new HashMap<String, VoiceMailResult.VoiceMail>();
            entryMap.put(voiceMail.getFileName(), voiceMail);

            String PROJECTION[] = {
                    "voice_mail_name",
            };
            Cursor c = mContentResolver.query(HistoryRecordsProvider.URI, PROJECTION, null, null, null);
            assert c != null;
            // Every history row is scanned; a name equal to this mail's file name empties the map
            // and leaves nothing to insert.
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
                // The Z field reads an offset such as +0200, so the parsed instant becomes UTC
                // epoch milliseconds whatever the device's time zone.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
                Date date = dateFormat.parse(notParcedDate);
                long dateLong = date.getTime();

                // The length is parsed as seconds into the epoch day in the default zone. With a
                // UTC zone, a length of "42" gives 42000 milliseconds, and lenient parsing turns
                // "75" into 75000.
                long duration = new SimpleDateFormat("ss").parse(mail.getLength()).getTime();

                batch.add(ContentProviderOperation.newInsert(HistoryRecordsProvider.URI)
                        .withValue("contact_number", mail.getUser())
                        .withValue("call_date", dateLong)
                        .withValue("call_duration", duration)
                        .withValue("status_code", HistoryCallCell.INCOMING_VOICE_MAIL_CODE)
                        .withValue("userId", userId)
                        .withValue("voice_mail_name", mail.getFileName())
                        .build());
            }
            // A mail that is already stored leaves the batch empty, so nothing is applied. Passing
            // false to notifyChange informs observers of the history URI without requesting a
            // network sync.
            mContentResolver.applyBatch("com.norviro.freefly881", batch);
            mContentResolver.notifyChange(HistoryRecordsProvider.URI, null, false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VM", "writeVMtoDB() exception");
        }

    }

    /**
     * Returns the URL the server gives for this file name, or null when the request throws.
     */
    private String getVoiceMailURL(VoiceMailResult.VoiceMail voiceMail) {
        String voiceMailURL = null;
        try {
            GetVoiceMailURLRequest request = new GetVoiceMailURLRequest(voiceMail.getFileName());
            voiceMailURL = (String) request
                    .execute(Util.getSessionToken(ctx))
                    .getSerializable("request_result");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VM", "getVoiceMailURL() exception");
        }
        return voiceMailURL;
    }

    /**
     * Finds each history row whose voice_mail_name equals this mail's file name. When a URL is
     * known, it downloads the audio once into the voice mail folder and queues an update that sets
     * voice_mail_path on every such row. The updates are applied together in one batch after the
     * scan.
     */
    private void downloadVoiceMail(String vmUrl, VoiceMailResult.VoiceMail voiceMail) {
        DeveloperUtils.michaelLog();
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        final String PROJECTION[] = {
                "JOIN",
                "history_contacts._id",
                "voice_mail_name",
                "history_contacts.contact_number",
                "firstName",
                "lastName"
        };
        // A file whose download fails is deleted again, so the next sync fetches it.
        File partFile = null;
        try {
            // Columns are read with index 0 as the row id, 1 as the name, 2 as the number, and 3
            // and 4 as first and last name, matching the projection entries after its first.
            Cursor c = mContentResolver.query(HistoryRecordsProvider.URI, PROJECTION, null, null, null);
            assert c != null;
            while (c.moveToNext()) {
                String voiceMailName = c.getString(1);
                DeveloperUtils.michaelLog(voiceMailName);
                if (voiceMail.getFileName().equals(voiceMailName)) {
                    int id = c.getInt(0);
                    DeveloperUtils.michaelLog(voiceMailName + "COLUMN_ID: 0");
                    if (vmUrl != null) {
                        URL url = new URL(vmUrl);
                        final File extStore = new File(GeneralSettingsUtil.getVoiceMailFolder(ctx) + File.separator);
                        // Only the last path segment of the server file name is used, so all files
                        // land flat in one folder.
                        File file = new File(extStore, getFileName(voiceMail.getFileName()));
                        // An existing file is neither fetched again nor announced, but the path
                        // update below is still queued for the row.
                        if (!file.exists()) {
                            if (file.createNewFile()) {
                                DeveloperUtils.michaelLog("createNewFile " + file);
                                partFile = file;
                                // partFile is set before the connection opens, so a failure while
                                // connecting or copying reaches the catch with the empty or
                                // partial file still marked. It is cleared only after both streams
                                // close.
                                InputStream is = url.openConnection().getInputStream();
                                BufferedInputStream bis = new BufferedInputStream(is, 1024 * 20);
                                FileOutputStream fos = new FileOutputStream(file);
                                byte[] buffer = new byte[1024 * 20];
                                int actual = 0;
                                // The first pass writes zero bytes because actual starts at 0.
                                // After that, each read of up to 20 KB is written until read
                                // returns -1 at end of stream.
                                while (actual != -1) {
                                    fos.write(buffer, 0, actual);
                                    actual = bis.read(buffer, 0, buffer.length);
                                }
                                fos.close();
                                bis.close();
                                partFile = null;

                                // The notification name is "first last" when a first name is
                                // present and null otherwise, even if a last name exists. The
                                // number from column 2 is passed separately.
                                String notificationName = c.getString(3);
                                if (notificationName != null) {
                                    notificationName = notificationName + " " + c.getString(4);
                                }
                                DeveloperUtils.michaelLog("notificationName " + notificationName);
                                NotificationSettingsUtil.startNotification(ctx, NotificationSettingsUtil.VOICE_MAIL_TYPE, c.getString(2), notificationName);

                            }
                        }
                        // Queued whenever a URL was given, whether or not this call did the
                        // download.
                        String fileName = file.toString();
                        batch.add(ContentProviderOperation.newUpdate(HistoryRecordsProvider.URI.buildUpon()
                                .appendPath(Integer.toString(id)).build())
                                .withValue("voice_mail_path", fileName)
                                .build());
                    }
                }
            }
            c.close();
            Log.e("VM", "downloadVoiceMail() VM has been downloaded");
            mContentResolver.applyBatch("com.norviro.freefly881", batch);
            mContentResolver.notifyChange(HistoryRecordsProvider.URI, null, false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VM", "downloadVoiceMail() exception");
            if (partFile != null) {
                partFile.delete();
            }
        }
    }

    /**
     * Returns the text after the last "/": "a/b/c" gives "c", and a name with no slash is returned
     * whole.
     */
    private String getFileName(String src) {
        String[] parts = src.split("/");
        return parts[parts.length - 1];
    }

    /**
     * Sends one remove request for each local row whose name matches and that holds the downloaded
     * file's path. A failed request is logged and does not stop the scan.
     */
    private void deleteVMFromServer(VoiceMailResult.VoiceMail voiceMail) {
        DeveloperUtils.michaelLog();
        Log.e("VM", "deleteVMFromServer()");
        String PROJECTION[] = {
                "voice_mail_name",
                "voice_mail_path",
        };
        // This query is outside any try, so a failing query propagates to syncVoiceMailManual and
        // ends its loop over the remaining mails.
        Cursor c = mContentResolver.query(HistoryRecordsProvider.URI, PROJECTION, null, null, null);
        assert c != null;
        while (c.moveToNext()) {
            String name = c.getString(0);
            // Rows with a null or empty name are skipped before equals is called.
            if (!TextUtils.isEmpty(name)) {
                // An empty path means no download was recorded for the row, so the mail is kept on
                // the server to be fetched again.
                if (name.equals(voiceMail.getFileName()) && !TextUtils.isEmpty(c.getString(1))) {
                    DeveloperUtils.michaelLog("delete vm: " + name);
                    Log.e("VM", "deleteVMFromServer() delete vm: " + name);
                    RemoveVoiceMailRequest request = new RemoveVoiceMailRequest(voiceMail.getFileName());
                    try {
                        request.execute(Util.getSessionToken(ctx)).getSerializable("request_result");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("VM", "deleteVMFromServer() exception");
                    }
                }
            }
        }
        c.close();
    }

    /**
     * Makes the local scheduled table match the server list, pairing server file names with
     * received_name. It uses its own ctx and resolver parameters, which shadow the fields, but
     * takes the user id from the field that syncVoiceMailManual sets.
     */
    public void syncScheduledVmManual(Context ctx, ContentResolver mContentResolver) {
        try {
            DeveloperUtils.michaelLog();
            Log.e("VM", "syncScheduledVmManual()");
            GetScheduledVMRequest request = new GetScheduledVMRequest();
            ScheduledVoiceMailResult.ScheduledVoiceMail[] scheduledVM = (ScheduledVoiceMailResult.ScheduledVoiceMail[]) request
                    .execute(Util.getSessionToken(ctx))
                    .getSerializable("request_result");
            DeveloperUtils.michaelLog("scheduledVM count - " + scheduledVM.length);
            Log.e("VM", "syncScheduledVmManual() scheduledVM count - " + scheduledVM.length);
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            HashMap<String, ScheduledVoiceMailResult.ScheduledVoiceMail> entryMap = new HashMap<String, ScheduledVoiceMailResult.ScheduledVoiceMail>();
            // If two server entries share a file name, the later one replaces the earlier in the
            // map.
            for (ScheduledVoiceMailResult.ScheduledVoiceMail mail : scheduledVM)
                entryMap.put(mail.getFileName(), mail);

            String PROJECTION[] = {
                    "_id",
                    "delivery_date",
                    "received_name",
            };
            Cursor c = mContentResolver.query(ScheduledVoiceMailsProvider.URI, PROJECTION, null, null, null);
            assert c != null;
            while (c.moveToNext()) {
                final int id = c.getInt(0);
                final long dateOfDeliveryDB = c.getLong(1);
                String scheduledName = c.getString(2);
                ScheduledVoiceMailResult.ScheduledVoiceMail match = entryMap.get(scheduledName);
                if (match != null) {
                    // A null delivery date keeps the stored one.
                    long matchDate = match.getDeliveryDate() == null ? dateOfDeliveryDB : convertDateFromServerToDB(match.getDeliveryDate());
                    entryMap.remove(scheduledName);
                    Uri existingUri = ScheduledVoiceMailsProvider.URI.buildUpon().appendPath(Integer.toString(id)).build();
                    // Only a changed date is written; when both dates come to the same
                    // milliseconds, no operation is queued.
                    if (match.getDeliveryDate() != null && matchDate != dateOfDeliveryDB) {
                        batch.add(ContentProviderOperation.newUpdate(existingUri)
                                .withValue("delivery_date", matchDate)
                                .build());
                    }
                } else {
                    // A local row whose name the server no longer lists is deleted.
                    Uri deleteUri = ScheduledVoiceMailsProvider.URI.buildUpon().appendPath(Integer.toString(id)).build();
                    batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                }
            }
            c.close();

            // Entries left in the map have no local row and are inserted. A null or unparseable
            // creation or delivery date throws before applyBatch, so none of this pass's updates,
            // deletes or inserts are applied.
            for (ScheduledVoiceMailResult.ScheduledVoiceMail mail : entryMap.values()) {
                //parse data
                String notParcedCreationDate = mail.getDate();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
                long creationDateLong = dateFormat.parse(notParcedCreationDate).getTime();

                String notParcedDeliveryDate = mail.getDeliveryDate();
                long deliveryDateLong = dateFormat.parse(notParcedDeliveryDate).getTime();

                // Same seconds parsing as the voice mail duration, in milliseconds under a UTC
                // zone.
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
            mContentResolver.notifyChange(ScheduledVoiceMailsProvider.URI, null, false);
        } catch (ServerException se) {
            // An expired token leads to Util.updateSessionToken(false); any other server error
            // code ends the pass with nothing logged.
            if (se.getCode() == ErrorCode.AUTH_TOKEN_EXPIRED) {
                Util.updateSessionToken(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VM", "syncScheduledVmManual() exception");
        }
    }

    /**
     * Parses a server timestamp with the same offset-aware pattern into epoch milliseconds. On a
     * ParseException the date stays null. With assertions off, as they are by default, getTime
     * then throws a NullPointerException, which the caller's catch turns into a skipped pass.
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

}
