/*
 * Lists the call-recording entries stored for the current profile and lets the user delete them or
 * open a screen to add one. Loader 0 queries the call-record provider in the background for rows
 * matching the profile id. Each finished cursor is swapped into an adapter that shows, per row,
 * the number, a name looked up in the contacts provider and a cached avatar. The content resolver
 * sits in a static field so the static loader class can reach it, so onCreateView must assign it
 * before the loader starts. Deleting a row forces loader 0 to reload so the list refreshes.
 */
package com.norviro.freefly881.lib.ui.fragment.settings;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.sqlite.CallRecordContactsProvider;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.AnimateFirstDisplayListener;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class CallRecordingsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static so the static CallRecordCursorLoader can use it; assigned in onCreateView before
     * initLoader can start a background query.
     */
    private static ContentResolver mContentResolver;
    private String userId;
    private CallRecordAdapter callAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_call_recording, container, false);
        mContentResolver = getActivity().getContentResolver();
        userId = FreeFlyApplication.getInstance().getProfileId();
        initList(view);
        // Must come after the resolver and userId are set, since onCreateLoader passes userId and
        // the loader reads the static resolver.
        getActivity().getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the screen returns, such as after the add screen closes; getLoader(0)
        // is non-null because initLoader already ran in onCreateView, which precedes onResume.
        getActivity().getLoaderManager().getLoader(0).forceLoad();
    }

    private void initList(View mainView) {
        ListView callRecordListView = (ListView) mainView.findViewById(R.id.call_records_list);
        // Starts with no cursor; rows appear once onLoadFinished swaps one in.
        callAdapter = new CallRecordAdapter(getActivity(), null, 0);
        callRecordListView.setAdapter(callAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.call_records, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the add-record item.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.add_call_record) {
            FragmentTransAction.openFragment(new AddNewContactToCallRecordingsFragment());
        } else if (itemId == android.R.id.home) {
            getActivity().onBackPressed();
        }
        // Both handled items still fall through to the superclass result rather than returning
        // true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CallRecordCursorLoader(getActivity(), userId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor, unlike changeCursor, does not close the previous cursor; the loader owns the
        // cursors it delivers.
        callAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor when the loader resets so the adapter stops reading it.
        callAdapter.swapCursor(null);
    }

    /**
     * Runs the call-record query off the UI thread, filtered to the profile id captured at
     * construction.
     */
    private static class CallRecordCursorLoader extends CursorLoader {
        private String userId;

        public CallRecordCursorLoader(Context context, String userId) {
            super(context);
            this.userId = userId;
        }

        @Override
        public Cursor loadInBackground() {
            final String[] PROJECTION_CALL_RECORD_LIST = {
                    "_id",
                    "number",
                    "contactId"
            };

            String selection = "userId=?";
            String[] selectionArgs = new String[]{userId};

            Cursor callCursor = mContentResolver.query(CallRecordContactsProvider.URI, PROJECTION_CALL_RECORD_LIST, selection, selectionArgs, null);
            // Reading the count makes the cursor fill its window on this background thread instead
            // of on first access from the UI thread.
            callCursor.getCount();

            return callCursor;
        }
    }

    /**
     * Rows themselves are not selectable; the adapter listens for clicks on each row's delete
     * icon, whose tag carries that row's _id.
     */
    private class CallRecordAdapter extends CursorAdapter implements View.OnClickListener {
        Context ctx;
        private LayoutInflater inflater;
        private DisplayImageOptions options;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public CallRecordAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            ctx = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.contact_image_stub)
                    .showImageForEmptyUri(R.drawable.contact_image_stub)
                    .showImageOnFail(R.drawable.contact_image_stub)
                    .cacheInMemory(true)
                    .considerExifParams(true)
                    .build();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.item_call_recording, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            RoundImageLayout image = (RoundImageLayout) view.findViewById(R.id.callRecordContactImageIv);
            TextView number = (TextView) view.findViewById(R.id.callRecordContactNumberTv);
            TextView name = (TextView) view.findViewById(R.id.callRecordContactNameTv);

            int contactIdIndex = cursor.getColumnIndex("contactId");

            // Resolves the display name with two full provider queries for every bound row, run on
            // the UI thread.
            String callRecordName = getFirstAndLastNameOfContactIfExist(cursor.getString(contactIdIndex));
            name.setText(callRecordName);

            ImageView deleteNumber = (ImageView) view.findViewById(R.id.del_call_record_number);
            // The row's _id travels on the icon's tag so onClick knows which record to delete.
            deleteNumber.setTag(cursor.getString(cursor.getColumnIndex("_id")));

            deleteNumber.setOnClickListener(this);

            String unformatedPhoneNumber = cursor.getString(cursor.getColumnIndex("number"));
            // Only the text before the first newline is shown and used for the avatar path; for
            // example "123\nabc" becomes "123", and with no newline the whole string is kept.
            int lastIndex = unformatedPhoneNumber.indexOf("\n");
            if (lastIndex == -1) {
                lastIndex = unformatedPhoneNumber.length();
            }
            String formatedPhoneNumber = unformatedPhoneNumber.substring(0, lastIndex);
            number.setText(formatedPhoneNumber);
            // The avatar is a local file keyed by the trimmed number; the options show the stub
            // image while loading, for an empty uri and on failure.
            String imageUri = Uri.fromFile(Util.getContactAvatarPath(formatedPhoneNumber)).toString();
            DeveloperUtils.michaelLog(imageUri);
            ImageLoader.getInstance().displayImage(imageUri, image.getImageView(), options, animateFirstListener);

        }

        @Override
        public boolean isEnabled(int position) {
            // Returning false for every position makes rows non-clickable, so only the delete icon
            // reacts.
            return false;
        }

        @Override
        public void onClick(View v) {
            String deleteContactID = (String) v.getTag();
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

            String[] PROJECTION_CALL_RECORD_LIST = {
                    "_id",
                    "number"
            };

            // Scans every call-record row, not only this profile's, and queues a delete for each
            // whose _id equals the tag; ids are compared as strings.
            Cursor cursor = mContentResolver.query(CallRecordContactsProvider.URI, PROJECTION_CALL_RECORD_LIST, null, null, null);
            while (cursor.moveToNext()) {
                int id_index = cursor.getColumnIndex("_id");
                String currentId = cursor.getString(id_index);
                if (deleteContactID.equals(currentId)) {
                    int number_index = cursor.getColumnIndex("number");
                    cursor.getString(number_index);
                    // Each delete targets the single-row uri formed by appending the id to the
                    // provider uri.
                    Uri deleteUri = CallRecordContactsProvider.URI.buildUpon().appendPath(currentId).build();
                    batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                }
            }
            cursor.close();

            try {
                // All deletes go in one batch; a failure is only printed, and the list is still
                // reloaded below.
                mContentResolver.applyBatch("com.norviro.freefly881", batch);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            mContentResolver.notifyChange(CallRecordContactsProvider.URI, null, false);
            // Reloads loader 0 so the deleted row disappears at once.
            getActivity().getLoaderManager().getLoader(0).forceLoad();
        }
    }

    /**
     * Returns "" for a null id, otherwise the name of the contact whose integer _id as text equals
     * id, or null when none matches; with several matches the last one wins. For example id "7"
     * matches the contact row whose _id is 7.
     */
    private String getFirstAndLastNameOfContactIfExist(String id) {
        if (id == null)
            return "";
        String name = null;

        final String[] PROJECTION_CALL_RECORD_LIST = {
                "contactId",
        };
        Cursor callRecordCursor = mContentResolver.query(CallRecordContactsProvider.URI, PROJECTION_CALL_RECORD_LIST, null, null, null);
        ArrayList<String> contactsIDs = new ArrayList<>();
        if (callRecordCursor != null) {
            while (callRecordCursor.moveToNext()) {
                String contactsId = callRecordCursor.getString(0);
                if (contactsId != null) {
                    contactsIDs.add(contactsId);
                }

            }
            callRecordCursor.close();
        }

        final String[] PROJECTION = {"_id",
                "firstName", "lastName"};

        Cursor cursor = mContentResolver.query(ContactsProvider.URI, PROJECTION, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // getInt and concatenation turn the numeric id into text so it can be compared
                // with the string argument.
                String contactIdText = "" + cursor.getInt(0);

                if (contactIdText.equals(id)) {
                    String firstName = cursor.getString(1);
                    String lastName = cursor.getString(2);
                    // The display string is built from the first and last names by
                    // Util.getNameByCountry.
                    name = Util.getNameByCountry(firstName, lastName);
                }
            }
            cursor.close();
        }

        return name;
    }

}
