/*
 * Shows the signed-in user's contacts that are not yet on the call-recording list and adds the
 * tapped contact to that list. onCreateView builds the list and starts a loader keyed by the
 * newest profile's id. onCreateLoader turns that id into userId, which the click path later reuses
 * to look up the tapped contact's number, reject duplicates and insert the recording row. After a
 * successful insert the fragment removes itself and opens CallRecordingsFragment.
 */
package com.norviro.freefly881.lib.ui.fragment.settings;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.sqlite.CallRecordContactsProvider;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.UserProvider;
import com.norviro.freefly881.lib.ui.AddContactToBlackListAndCallRecordingsAdapter;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddNewContactToCallRecordingsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private AddContactToBlackListAndCallRecordingsAdapter adapter;
    private ContentResolver mContentResolver;
    private String userId;
    private String addedNumber;

    /**
     * Columns read from ContactsProvider for each row; the adapter reads from this cursor, so it
     * must still supply the columns the adapter uses.
     */
    private static final String[] CONTACTS_PROJECTION = new String[] {
            "_id",
            "firstName",
            "lastName",
            "number",
            "isFavorite",
            "serverId",
            "avatarPath"
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_new_contact_to_black_list, container, false);

        mContentResolver = getActivity().getContentResolver();
        adapter = new AddContactToBlackListAndCallRecordingsAdapter(getActivity());

        StickyListHeadersListView contactList = (StickyListHeadersListView) view.findViewById(R.id.addContactToBlackListLv);
        // Headers scroll with the list, and fast scroll is turned off entirely.
        contactList.setAreHeadersSticky(false);
        contactList.setFastScrollEnabled(false);
        contactList.setFastScrollAlwaysVisible(false);
        contactList.setAdapter(adapter);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshAddContactToBlackListLayout);
        // Pull-to-refresh reloads nothing; it only hides the spinner after 1000 ms.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });
        contactList.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // The row id is the contact's _id from CONTACTS_PROJECTION, so it is used both to
                // find the number and as contactId in the saved row.
                String number = getContactsNumberById(id);
                if (!isSuchNumberAlreadyInList(number)) {
                    // addedNumber must be set before saveRecordedContactToDB, which reads it as
                    // the inserted number.
                    addedNumber = number;
                    saveRecordedContactToDB(id);
                    FragmentTransAction.removeFragment(AddNewContactToCallRecordingsFragment.this);
                    FragmentTransAction.openFragment(new CallRecordingsFragment());
                } else {
                    Toast.makeText(getActivity(), R.string.this_number_is_already_in_list, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Profile profile = getProfile();
        if (profile != null) {
            // The profile id is the loader id, and onCreateLoader copies it into userId. If there
            // is no profile, no loader starts and userId stays null for the click handlers.
            getLoaderManager().initLoader(profile.getId(), null, this);
        }

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // userId is kept in a field because isSuchNumberAlreadyInList, getContactsNumberById and
        // saveRecordedContactToDB all filter or write by it.
        userId = Integer.toString(id);

        ArrayList<String> callNumbersList = getListOfRecorNumbers();
        DeveloperUtils.michaelLog("userId - " + userId);
        String selection = "userId" + "=?";
        String[] selectionArgs = {userId};
        // Numbers already on the recording list are left out with a NOT IN clause of one
        // placeholder per number. With three numbers the loop runs for i = 1 and 2 and inserts
        // ",?" before the closing bracket each time, giving "(?,?,?)", and the arguments become
        // {userId, n1, n2, n3}.
        if (callNumbersList.size() > 0) {
            StringBuilder stb = new StringBuilder(" AND " + "number" + " NOT IN (" + "?)");
            for(int i = 1; i < callNumbersList.size(); ++i) {
                stb.insert(stb.length() - 1, ",?");
            }
            selection = selection + stb.toString();
            ArrayList<String> selectionArgsList = new ArrayList<>();
            selectionArgsList.add(userId);
            for (String callNumber : callNumbersList) {
                selectionArgsList.add(callNumber);
            }
            selectionArgs = new String[callNumbersList.size()+1];
            selectionArgsList.toArray(selectionArgs);
        }

        // Sorted by the country-dependent column from Util, ignoring case.
        return new CursorLoader(getActivity(), ContactsProvider.URI, CONTACTS_PROJECTION, selection, selectionArgs,
                Util.getSortStringQueryByCountry() + " COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor closes the previous cursor, unlike swapCursor.
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }

    /**
     * Text filtering is handled entirely by the adapter's Filter.
     */
    public void filter(String text) {
        adapter.getFilter().filter(text);
    }

    private Profile getProfile() {
        // Rows are ordered by _id descending, so the profile with the highest _id is used. Returns
        // null when the table is empty.
        Cursor cursor = getActivity().getContentResolver().query(
                UserProvider.URI,
                Profile.PROFILE_PROJECTION,
                null,
                null,
                "_id" + " DESC"
        );
        if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
            return null;
        }
        return new Profile(cursor);
    }

    private void saveRecordedContactToDB(long id) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        // The batch holds one insert, linking the number, the contact's _id and the current user.
        batch.add(ContentProviderOperation.newInsert(CallRecordContactsProvider.URI)
                .withValue("number", addedNumber)
                .withValue("contactId", id)
                .withValue("userId", userId)
                .build());
        try {
            mContentResolver.applyBatch("com.norviro.freefly881", batch);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
        // Observers of the recording list are notified even when applyBatch threw, since the
        // exception is only printed.
        mContentResolver.notifyChange(CallRecordContactsProvider.URI, null, false);
    }

    /**
     * Reads every recording row of the current user and returns true at the first number that
     * equals the given one exactly. It returns false when there is no match or the query returns
     * no cursor.
     */
    private boolean isSuchNumberAlreadyInList(String number) {
        String[] PROJECTION_CALL_RECORD_LIST = new String[]{"_id", "number"};
        String selection = "userId" + "=?";
        String[] selectionArgs = {userId};
        String currentNumber;
        Cursor cursor = mContentResolver.query(CallRecordContactsProvider.URI, PROJECTION_CALL_RECORD_LIST, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                currentNumber = cursor.getString(cursor.getColumnIndex("number"));
                if (number.equals(currentNumber)) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
            return false;
        } else {
            return false;
        }
    }

    private String getContactsNumberById(long id){
        String[] PROJECTION = new String[] {"number"};
        String currentNumber = null;
        // Matches on both userId and _id. If several rows match, the last one's number is kept,
        // and null is returned when none match.
        String selection = "userId" + "=? AND " + "_id" + "=?";
        String[] selectionArgs = {userId, id + ""};
        Cursor cursor = mContentResolver.query(ContactsProvider.URI, PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                currentNumber = cursor.getString(cursor.getColumnIndex("number"));
            }
            cursor.close();
        }
        return currentNumber;
    }

    //get list of the choosed numbers from Content Provider
    private ArrayList<String> getListOfRecorNumbers() {
        // This local resolver shadows the field, so the method does not depend on the field being
        // set. The query has no userId filter, so numbers of every user are collected, and null
        // numbers are skipped.
        ContentResolver mContentResolver = getActivity().getContentResolver();
        final String[] PROJECTION = new String[] {"number"};
        final Cursor cursor = mContentResolver.query(CallRecordContactsProvider.URI, PROJECTION, null, null, null);
        final ArrayList<String> contactsNumbers = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String contactsNumber = cursor.getString(0);
                if (contactsNumber != null) {
                    contactsNumbers.add(contactsNumber);
                }
            }
        }
        assert cursor != null;
        cursor.close();

        return contactsNumbers;
    }

}
