/*
 * Shows the signed-in profile's scheduled voice mails from a content provider and lets each row be
 * rescheduled, deleted or played. On view creation it sets the shared static content resolver and
 * the user id, drops this user's rows whose delivery time has passed, binds the list adapter and
 * starts loader 0, in that order, because the purge and the loader both query with those two
 * values. Each local change (new delivery time or delete) is written through a provider batch,
 * after which loader 0 is forced to reload and a matching request is sent to the REST service with
 * this fragment as result receiver. Rescheduling goes out to a separate schedule activity and
 * comes back through onActivityResult.
 */
package com.norviro.freefly881.lib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.requests.scheduled.EditScheduledVMRequest;
import com.norviro.freefly881.lib.net.requests.scheduled.RemoveScheduledVMRequest;
import com.norviro.freefly881.lib.services.PlaybackService;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.ScheduledVoiceMailsProvider;
import com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails.ScheduleVoicemailActivity;
import com.norviro.freefly881.lib.ui.widget.PlaybackDialog;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.AnimateFirstDisplayListener;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Lists the current user's scheduled voice mails.
 */
public class ScheduledVoiceMailsListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, RestAPIResultReceiver.Receiver {
    /**
     * Passed to startActivityForResult from a row click; onActivityResult acts only on this code.
     */
    public static final int REQUEST_CODE = 1;
    /**
     * Used in bindView to show the length column, which is read as milliseconds and formatted as a
     * Date in HH:mm:ss.
     */
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;
    /**
     * Static so the static ScheduledCursorLoader, which has no outer instance, can query with it;
     * onCreateView assigns it before any query runs.
     */
    private static ContentResolver mContentResolver;
    private SharedPreferences sp;
    /**
     * Profile id read once in onCreateView; the purge and the loader bind it to "userId=?".
     */
    private String userId;
    /**
     * Starts with no cursor; onLoadFinished and onLoaderReset swap its cursor.
     */
    private ScheduledAdapter scheduledAdapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_scheduled_voice_mails_list, container, false);
        mContentResolver = getActivity().getContentResolver();
        sp = getActivity().getSharedPreferences("free_fly_preference", Context.MODE_PRIVATE);
        userId = FreeFlyApplication.getInstance().getProfileId();
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        dateTimeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
        // Must follow the assignments above, since it uses mContentResolver and userId; it runs
        // before the loader starts, so the first load already leaves out past-due rows.
        deleteObsoleteScheduledVM();
        initList(rootView);
        // Id 0 is the loader that onResume, onActivityResult and the delete path later fetch with
        // getLoader(0) and force to reload.
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queries on every resume so changes made elsewhere appear; onCreateView runs earlier
        // in the lifecycle, so loader 0 exists by now.
        getLoaderManager().getLoader(0).forceLoad();
    }

    private void initList(View rootView) {
        ListView scheduledListView = (ListView) rootView.findViewById(R.id.scheduled_voice_mails_list);
        scheduledAdapter = new ScheduledAdapter(getActivity(), null, 0);
        scheduledListView.setAdapter(scheduledAdapter);
        scheduledListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ScheduleVoicemailActivity.class);
                intent.putExtra("ff_is_activity_started_for_result", true);
                // For a CursorAdapter the item id is the row's _id value, so the schedule activity
                // gets the scheduled row id under this key.
                long currentId = scheduledAdapter.getItemId(position);
                intent.putExtra("ff_extra_contact_id", currentId);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Expects the schedule activity to return the same row id and a delivery date written as
     * "dd.MM.yyyy HH:mm", parsed in the default time zone. The new time is stored locally as epoch
     * milliseconds and sent to the server as "yyyy-MM-dd HH:mm:ss", with seconds always 00 because
     * the input has only minutes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                if (Activity.RESULT_OK == resultCode) {
                    Bundle extras = data.getExtras();
                    String unformatteddDate = extras.getString("ff_extra_delivery_date");
                    long receivedId = extras.getLong("ff_extra_contact_id");
                    // Narrows the long id by way of its decimal text, for example 42L gives "42"
                    // and then 42; an id above the int range throws NumberFormatException here.
                    int thisScheduledId = Integer.valueOf("" + receivedId);

                    Date deliveryDateReceived = null;
                    try {
                        deliveryDateReceived = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(unformatteddDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String deliveryDate = (myFormat.format(deliveryDateReceived));
                    long dateForDB = deliveryDateReceived.getTime();

                    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                    // Targets one row by appending its id, so id 42 becomes the provider URI
                    // followed by "/42".
                    Uri existingUri = ScheduledVoiceMailsProvider.URI.buildUpon()
                            .appendPath(Integer.toString(thisScheduledId)).build();
                    batch.add(ContentProviderOperation.newUpdate(existingUri)
                            .withValue("delivery_date", dateForDB)
                            .build());
                    try {
                        // The server update runs only if applyBatch returns; either caught
                        // exception skips the notify, the reload and the server call.
                        mContentResolver .applyBatch("com.norviro.freefly881", batch);
                        mContentResolver .notifyChange(ScheduledVoiceMailsProvider.URI, null, false);
                        getLoaderManager().getLoader(0).forceLoad();
                        updateDeliveryDateOnServer(thisScheduledId, deliveryDate);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Finds the row's received_name, which serves as the file name in the edit request, by
     * scanning every row because the query has no selection; the last row whose _id matches wins,
     * and fileName stays null if none does. The request is then handed to RestAPIService inside an
     * intent together with a result receiver that points back to this fragment.
     */
    private void updateDeliveryDateOnServer(int thisScheduledId, String date) {
        String[] PROJECTION = new String[] {
                "_id",
                "received_name"
        };
        String[] mSelectionArgs = {""+ thisScheduledId};
        DeveloperUtils.michaelLog("thisScheduledId - " + thisScheduledId);
        Cursor scheduledCursor = mContentResolver.query(ScheduledVoiceMailsProvider.URI, PROJECTION, null, null, null);
        String fileName = null;
        while (scheduledCursor.moveToNext()) {
            int id = scheduledCursor.getInt(0);
            if (thisScheduledId == id) {
                fileName = scheduledCursor.getString(1);
            }
        }
        scheduledCursor.close();
        // The Handler is bound to the calling thread's looper, here the main thread, so service
        // results are delivered there.
        RestAPIResultReceiver mReceiver = new RestAPIResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), RestAPIService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("request", new EditScheduledVMRequest(fileName, date));
        getActivity().startService(intent);
    }

    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {

        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scheduled_voice_mails_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader keeps the userId in effect at creation; later forceLoad calls reuse that
        // value.
        return new ScheduledCursorLoader(getActivity(), userId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it; the LoaderManager owns and
        // closes cursors it delivered.
        scheduledAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        scheduledAdapter.swapCursor(null);
    }

    /**
     * Runs the user-filtered query off the main thread. It uses the outer class's static resolver
     * because a static nested class cannot reach instance fields.
     */
    private static class ScheduledCursorLoader extends CursorLoader {
        private String userId;

        public ScheduledCursorLoader(Context context, String userId) {
            super(context);
            this.userId = userId;
        }

        @Override
        public Cursor loadInBackground() {
            String[] PROJECTION = new String[]{
                    "_id",
                    "contactId",
                    "number",
                    "length",
                    "delivery_date",
                    "userId",
                    "voice_mail_path"
            };
            String mSelectionClause = "userId=?";
            String[] mSelectionArgs = {userId};
            DeveloperUtils.michaelLog("UserID - " + userId);
            // No sort order is passed, so rows come in the provider's default order.
            final Cursor scheduledCursor = mContentResolver.query(ScheduledVoiceMailsProvider.URI, PROJECTION, mSelectionClause, mSelectionArgs, null);
            // Calling getCount also makes the cursor fill its window on the loader thread, not
            // later on the main thread.
            DeveloperUtils.michaelLog("scheduledCursor.getCount(); - " + scheduledCursor.getCount());
            return scheduledCursor;
        }
    }

    /**
     * Collects the ids of this user's rows whose delivery_date, in epoch milliseconds, lies before
     * the current moment, then deletes each one through an id URI. This purge is local only; no
     * remove request goes to the server.
     */
    private void deleteObsoleteScheduledVM() {
        Calendar cl = Calendar.getInstance();
        ArrayList<Integer> idsList = new ArrayList<Integer>();
        String[] PROJECTION = new String[] {"_id",
                                            "delivery_date"};
        String mSelectionClause = "userId=?";
        String[] mSelectionArgs = {userId};

        Cursor scheduledCursor = mContentResolver.query(ScheduledVoiceMailsProvider.URI, PROJECTION, mSelectionClause, mSelectionArgs, null);

        assert scheduledCursor != null;
        while (scheduledCursor.moveToNext()) {
            int id = scheduledCursor.getInt(scheduledCursor.getColumnIndex("_id"));
            long deliveryDateLong = scheduledCursor.getLong(scheduledCursor.getColumnIndex("delivery_date"));
            Date date = new Date(deliveryDateLong);
            cl.setTime(date);
            // A fresh Calendar is taken per row as "now"; a delivery time one minute ago is before
            // it, so that row's id is queued.
            if (cl.before(Calendar.getInstance())) {
                idsList.add(id);

            }
        }
        scheduledCursor.close();

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        for ( Integer iD : idsList ) {
            Uri deleteUri = ScheduledVoiceMailsProvider.URI.buildUpon()
                    .appendPath(Integer.toString(iD)).build();
            batch.add(ContentProviderOperation.newDelete(deleteUri)
                    .build());
            try {
                mContentResolver.applyBatch("com.norviro.freefly881", batch);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            mContentResolver.notifyChange(ContactsProvider.URI, null, false);
        }
    }

    /**
     * Binds each scheduled row to its item layout and handles the row's play and delete buttons.
     * It is an inner class so it can use the fragment's formats, loader manager and activity. Name
     * lookups and delete/play queries run on the main thread through the shared resolver.
     */
    private class ScheduledAdapter extends CursorAdapter implements View.OnClickListener {
        Context ctx;

        public ScheduledAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            ctx = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The contact stub image is shown while loading, for an empty URI and on failure;
            // decoded avatars are cached in memory.
            options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.contact_image_stub)
                    .showImageForEmptyUri(R.drawable.contact_image_stub).showImageOnFail(R.drawable.contact_image_stub)
                    .cacheInMemory(true).considerExifParams(true).build();
        }

        private LayoutInflater inflater;
        private DisplayImageOptions options;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Only inflates; CursorAdapter reuses views, so bindView sets every field each time.
            return inflater.inflate(R.layout.item_scheduled_voice_mail, parent,
                    false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            RoundImageLayout image = (RoundImageLayout) view
                    .findViewById(R.id.scheduledImageIv);
            TextView name = (TextView) view.findViewById(R.id.scheduled_name_or_number);
            int contactIdIndex = cursor.getColumnIndex("contactId");
            String unformatedPhoneNumber = cursor.getString(cursor.getColumnIndex("number"));
            // Only the first line of the stored number is used for display and the avatar path,
            // for example "12345\nmobile" gives "12345"; with no line break the whole string is
            // kept.
            int lastIndex = unformatedPhoneNumber.indexOf("\n");
            if (lastIndex == -1) {
                lastIndex = unformatedPhoneNumber.length();
            }
            String formatedPhoneNumber = unformatedPhoneNumber.substring(0, lastIndex);
            String nameString = getFirstAndLastNameOfContactIfExist(cursor.getString(contactIdIndex));
            // A null or empty name from the lookup falls back to the number; either way a trailing
            // comma is appended.
            if (nameString != null && !nameString.equals(""))
                name.setText(nameString + ",");
            else
                name.setText(formatedPhoneNumber + ",");
            TextView length = (TextView) view.findViewById(R.id.scheduled_duration);
            long lenghLong = cursor.getLong(cursor.getColumnIndex("length"));
            length.setText(timeFormat.format(new Date(lenghLong)));
            TextView deliveryDate = (TextView) view.findViewById(R.id.scheduled_date_and_time);
            long deliveryDateLong = cursor.getLong(cursor.getColumnIndex("delivery_date"));
            deliveryDate.setText(dateTimeFormat.format(new Date(deliveryDateLong)));
            ImageView playScheduled = (ImageView) view.findViewById(R.id.play_scheduled_voice_mail);
            // The play button is wired and shown only when a recording path exists; otherwise it
            // is hidden with its word. A reused row view may come hidden.
            if (cursor.getString(cursor.getColumnIndex("voice_mail_path")) != null) {
                // The tag holds the row's _id as a string; onClick reads it back to find the row.
                playScheduled.setTag(cursor.getString(cursor.getColumnIndex("_id")));
                playScheduled.setOnClickListener(this);
                ((View) playScheduled.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) playScheduled.getParent()).setVisibility(View.GONE);
            }
            ImageView deleteScheduled = (ImageView) view.findViewById(R.id.del_scheduled_voice_mail);
            deleteScheduled.setTag(cursor.getString(cursor.getColumnIndex("_id")));
            deleteScheduled.setOnClickListener(this);
            // The avatar file path is derived from the trimmed number; the image loader shows the
            // stub when that file can't be loaded.
            String imageUri = Uri.fromFile(Util.getContactAvatarPath(formatedPhoneNumber)).toString();
            DeveloperUtils.michaelLog(imageUri);
            ImageLoader.getInstance().displayImage(imageUri, image.getImageView(), options, animateFirstListener);

        }

        /**
         * Returns "" when the contact id is null, null when no contact row matches, and otherwise
         * "first last" of the last matching row, for example id "7" with row (7, "Ann", "Lee")
         * gives "Ann Lee". It scans the whole contacts table for each bound row, comparing the
         * integer _id in its string form, and a null name part becomes "null" through string
         * concatenation.
         */
        private String getFirstAndLastNameOfContactIfExist(String id) {
            String nameResult;
            if (id == null) {
                nameResult = "";
            } else {
                nameResult = null;
                final String[] PROJECTION = new String[] {
                        "_id",
                        "firstName",
                        "lastName"};
                Cursor cursor = mContentResolver.query(ContactsProvider.URI, PROJECTION, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String _Id = "" + cursor.getInt(0);
                        if (_Id.equals(id)) {
                            String firstName = cursor.getString(1);
                            String lastName = cursor.getString(2);
                            nameResult = firstName + " " + lastName;
                        }
                    }
                    cursor.close();
                }
            }
            return nameResult;
        }

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // One listener serves both buttons of every row, so the action is chosen by the
            // clicked view's id.
            if (viewId == R.id.del_scheduled_voice_mail) {
                deleteScheduledVoiceMail(view);
            } else if (viewId == R.id.play_scheduled_voice_mail) {
                playScheduledVoiceMail(view);
            }
        }

        /**
         * Scans all scheduled rows, queues a delete for the one whose _id equals the button's tag
         * and keeps its received_name as the server file name. After the local batch it notifies,
         * reloads loader 0 and sends a remove request; if no row matches, the batch is empty and
         * the request carries a null file name.
         */
        private void deleteScheduledVoiceMail(View view) {
            String voiceMailId = (String)view.getTag();
            String currentId = null;
            String currentFileName = null;
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            Uri deleteUri;
            String[] PROJECTION = new String[] {
                    "_id",
                    "received_name" };
            Cursor cursor = mContentResolver.query(ScheduledVoiceMailsProvider.URI, PROJECTION, null, null, null);
            while (cursor.moveToNext()) {
                // Reassigned on every row, so after the loop it holds the last row's id, not
                // necessarily the matched one.
                currentId = cursor.getString(0);
                if (voiceMailId.equals(currentId)) {
                    currentFileName = cursor.getString(1);
                    deleteUri = ScheduledVoiceMailsProvider.URI.buildUpon()
                            .appendPath(currentId).build();
                    batch.add(ContentProviderOperation.newDelete(deleteUri)
                            .build());
                }
            }
            cursor.close();
            try {
                mContentResolver.applyBatch("com.norviro.freefly881", batch);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            // Unlike onActivityResult, this step and the server request still run when applyBatch
            // throws.
            mContentResolver.notifyChange(ScheduledVoiceMailsProvider.URI, null, false);
            getLoaderManager().getLoader(0).forceLoad();
            deleteScheduledFromServer(currentFileName);
        }

        /**
         * Reads voice_mail_path for the row whose _id equals the tag, keeping the last value
         * returned. Only a non-null path opens the playback dialog and starts PlaybackService with
         * that path. ctx is the activity passed in initList, so the cast to Activity holds.
         */
        private void playScheduledVoiceMail(View view) {
            String voiceMailId = (String) view.getTag();
            String path = null;
            String mSelectionClause = "_id=?";
            String[] mSelectionArgs = {voiceMailId};
            String[] PROJECTION = new String[] {
                    "voice_mail_path"};
            Cursor cursor = mContentResolver.query(ScheduledVoiceMailsProvider.URI, PROJECTION, mSelectionClause, mSelectionArgs, null);
            while (cursor.moveToNext()) {
                path = cursor.getString(0);
            }
            cursor.close();
            if (path != null) {
                PlaybackDialog playbackDialog = new PlaybackDialog(ctx);
                playbackDialog.show(((Activity) ctx).getFragmentManager(), "PlaybackDialog");
                Intent playbackIntent = new Intent(ctx, PlaybackService.class);
                playbackIntent.putExtra("ff_playback_file_path", path);
                ctx.startService(playbackIntent);
            }
        }

        /**
         * Same hand-off as updateDeliveryDateOnServer: RestAPIService receives a remove request
         * plus a receiver whose results go to the outer fragment's onReceiveResult on the main
         * thread.
         */
        private void deleteScheduledFromServer(String fileName) {
            RestAPIResultReceiver mReceiver = new RestAPIResultReceiver(new Handler());
            mReceiver.setReceiver(ScheduledVoiceMailsListFragment.this);
            Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), RestAPIService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("request", new RemoveScheduledVMRequest(fileName));
            getActivity().startService(intent);
        }
    }
}
