/*
 * Lists the current user's contacts whose numbers are not yet in the block list, and blocks one
 * when it is tapped. onCreateView starts a loader keyed by the newest profile's id, and
 * onCreateLoader builds a query that excludes every number found in the block-list table. A tap
 * looks up the contact's number and checks it against that user's blocked rows. It then sends the
 * number to RestAPIService while a progress dialog shows and screen orientation is frozen.
 * onReceiveResult stores the number locally, restores orientation and, on success, asks
 * FragmentTransAction to switch to BlockNumbersFragment.
 */
package com.norviro.freefly881.lib.ui.fragment.settings;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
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
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.blacklist.AddContactToBlackListRequest;
import com.norviro.freefly881.lib.sqlite.BlackListContactsProvider;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.UserProvider;
import com.norviro.freefly881.lib.ui.AddContactToBlackListAndCallRecordingsAdapter;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.utils.BlackListUtil;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Allows to add new contacts to call black list.
 */
public class AddNewContactToBlackListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, RestAPIResultReceiver.Receiver {

    private static final String[] CONTACTS_PROJECTION = new String[]{
            "_id",
            "firstName",
            "lastName",
            "number",
            "isFavorite",
            "serverId",
            "avatarPath"
    };

    /**
     * Set in onCreateLoader from the loader id, which is the profile id, and null until then. The
     * number lookups filter by it and the saved block-list row is tagged with it.
     */
    private String userId;
    /**
     * Number of the pending server request; onReceiveResult saves it only when it is non-null.
     */
    private String addedNumber;
    private ContentResolver mContentResolver;
    private AddContactToBlackListAndCallRecordingsAdapter adapter;
    private ProgressDialog progress;
    /**
     * Orientation requested before the screen was frozen; it stays -1 until the first send.
     */
    private int defScreenOrientation = -1;

    public AddNewContactToBlackListFragment() {
        Bundle bundle = new Bundle();

        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_new_contact_to_black_list, container, false);

        mContentResolver = getActivity().getContentResolver();

        adapter = new AddContactToBlackListAndCallRecordingsAdapter(getActivity());

        StickyListHeadersListView contactList = (StickyListHeadersListView) view.findViewById(R.id.addContactToBlackListLv);
        contactList.setAreHeadersSticky(false);
        contactList.setFastScrollEnabled(false);
        contactList.setFastScrollAlwaysVisible(false);
        contactList.setAdapter(adapter);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshAddContactToBlackListLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is only shown for one second; no data is reloaded here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while a previous request's dialog is still showing, which keeps
                // one block request in flight at a time.
                if(progress == null || !progress.isShowing()) {
                    progress = ProgressDialog.show(getActivity(), "", "" ,true);

                    String number = getContactsNumberById(id);

                    // An already-blocked number closes the dialog at once and shows a toast
                    // instead of contacting the server.
                    if(!isSuchNumberAlreadyBlocked(number)) {
                        addedNumber = number;

                        sendNumberToServer(number);
                    } else {
                        progress.dismiss();
                        Toast.makeText(getActivity(), R.string.this_number_is_already_blocked, Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

        // The loader starts only when a profile row exists; otherwise the list stays empty.
        Profile profile = getProfile();

        if(profile != null) {
            // The profile id doubles as the loader id, and onCreateLoader turns it back into the
            // userId filter.
            getLoaderManager().initLoader(profile.getId(), null, this);
        }

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        userId = Integer.toString(id);

        ArrayList <String> blackNumbersList = getListOfBlackNumbers();

        DeveloperUtils.michaelLog("userId - " + userId);

        String selection = "userId=?";
        String[] selectionArgs = new String[]{userId};

        // One placeholder is built per blocked number. Example with three numbers: the builder
        // starts as " AND number NOT IN (?)", and each insert puts ",?" just before the closing
        // parenthesis, giving "(?,?,?)". selectionArgs becomes userId followed by the three
        // numbers, in placeholder order. With no blocked numbers, only userId filters the query.
        if(blackNumbersList.size() > 0) {
            StringBuilder stb = new StringBuilder(" AND number NOT IN (?)");

            for(int i = 1; i < blackNumbersList.size();i++) {
                stb.insert(stb.length() - 1, ",?");
            }

            selection += stb.toString();

            ArrayList<String> selectionArgsList = new ArrayList<>();

            selectionArgsList.add(userId);

            for(String blackNumber : blackNumbersList) {
                selectionArgsList.add(blackNumber);
            }

            selectionArgs = new String [blackNumbersList.size() + 1];

            selectionArgsList.toArray(selectionArgs);
        }

        // Rows are sorted on the country-dependent column from Util, case-insensitive and
        // ascending.
        return new CursorLoader(
                getActivity(),
                ContactsProvider.URI,
                CONTACTS_PROJECTION,
                selection,
                selectionArgs,
                Util.getSortStringQueryByCountry() + " COLLATE NOCASE ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }

    /**
     * Delegates text search to the adapter's own filter.
     */
    public void filter(String query) {
        adapter.getFilter().filter(query);
    }

    private Profile getProfile() {
        // The profile with the highest _id is taken as the current user.
        Cursor cursor = getActivity().getContentResolver().query(UserProvider.URI, Profile.PROFILE_PROJECTION, null, null, "_id DESC");

        // Returns null when the query yields no cursor or no rows.
        return (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) ? new Profile(cursor) : null;
    }

    /**
     * Reads every number in the block-list table with no user filter and skips null values. The
     * result feeds the NOT IN clause in onCreateLoader.
     */
    private ArrayList<String> getListOfBlackNumbers() {
        String[] PROJECTION_BLACK_LIST = new String[] {
                "number"
        };

        final Cursor blackCursor = mContentResolver.query(
                BlackListContactsProvider.URI,
                PROJECTION_BLACK_LIST,
                null,
                null,
                null
        );

        ArrayList<String> contactsNumbers = new ArrayList<String>();

        if(blackCursor != null) {
            while(blackCursor.moveToNext()) {
                String contactsNumber = blackCursor.getString(0);

                if(contactsNumber != null) {
                    contactsNumbers.add(contactsNumber);
                }
            }
        }

        assert blackCursor != null;
        blackCursor.close();

        return contactsNumbers;
    }

    /**
     * The number travels to RestAPIService in an ACTION_SYNC intent, together with a result
     * receiver bound to this fragment. The receiver uses a Handler on the calling thread, so the
     * reply arrives in onReceiveResult.
     */
    private void sendNumberToServer(String request) {
        RestAPIResultReceiver mReceiver = new RestAPIResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        final Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), RestAPIService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("request", new AddContactToBlackListRequest(request));

        // The current orientation is saved before freezing, so that onReceiveResult can restore it
        // in either handled case.
        defScreenOrientation = getActivity().getRequestedOrientation();
        Util.freezeScreenOrientation(getActivity());

        getActivity().startService(intent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Both handled cases close the dialog and restore the saved orientation. Any other result
        // code leaves the dialog showing and the orientation frozen.
        switch (resultCode) {
            // contact was added to the black list on the server
            case RestAPIService.STATUS_FINISHED:
                progress.dismiss();

                if(addedNumber != null) {
                    // The number is stored locally only after the server has accepted it. This
                    // screen is then closed and the block list opened.
                    saveBlockedContactToDB();

                    Toast.makeText(getActivity(), R.string.done, Toast.LENGTH_LONG).show();

                    FragmentTransAction.removeFragment(this);
                    FragmentTransAction.openFragment(new BlockNumbersFragment());
                }

                getActivity().setRequestedOrientation(defScreenOrientation);

                break;

            // server error
            case RestAPIService.STATUS_ERROR:
                progress.dismiss();
                ServerException serverException = (ServerException) resultData.getSerializable("ff_extra_server_exception");

                getActivity().setRequestedOrientation(defScreenOrientation);

                break;

            default:
                break;
        }
    }

    /**
     * Inserts one block-list row in a single-operation batch. The row holds the number, the
     * matching contact id from BlackListUtil, and userId. A failed batch is only printed, but the
     * block-list URI observers are still notified afterwards.
     */
    private void saveBlockedContactToDB() {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        String contactId = BlackListUtil.compareBlackNumbersWithExistingContactsByNumber(getActivity(), addedNumber);

        batch.add(ContentProviderOperation.newInsert(BlackListContactsProvider.URI)
                .withValue("number", addedNumber)
                .withValue("contactId", contactId)
                .withValue("userId", userId)
                .build());
        try {
            mContentResolver.applyBatch("com.norviro.freefly881", batch);
        } catch(RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }

        mContentResolver.notifyChange(BlackListContactsProvider.URI, null, false);
    }

    /**
     * Scans the current user's block-list rows and returns true on the first exact string match,
     * closing the cursor on both paths. The same number written in two different formats counts as
     * two different numbers.
     */
    private boolean isSuchNumberAlreadyBlocked(String number) {
        String[] PROJECTION_BLACK_LIST = new String[] {
                "_id",
                "number"
        };

        String selection = "userId=?";
        String[] selectionArgs = new String[]{userId};

        final Cursor cursor = mContentResolver.query(
                BlackListContactsProvider.URI,
                PROJECTION_BLACK_LIST,
                selection,
                selectionArgs,
                null
        );

        if(cursor != null) {
            while(cursor.moveToNext()) {
                String currentNumber = cursor.getString(cursor.getColumnIndex("number"));

                if(number.equals(currentNumber)) {

                    cursor.close();

                    return true;
                }
            }

            cursor.close();
        }

        return false;
    }

    /**
     * If several rows match, the last row's number wins. Returns null when nothing matches or the
     * query yields no cursor.
     */
    private String getContactsNumberById(long id) {
        String[] PROJECTION = new String[]{
                "number"
        };

        String currentNumber = null;

        String selection = "userId=? AND _id=?";
        String[] selectionArgs = new String[]{userId, ""+id};

        final Cursor cursor = mContentResolver.query(ContactsProvider.URI, PROJECTION, selection, selectionArgs, null);

        if(cursor != null) {
            while(cursor.moveToNext()) {
                currentNumber = cursor.getString(cursor.getColumnIndex("number"));
            }

            cursor.close();
        }

        return currentNumber;
    }
}
