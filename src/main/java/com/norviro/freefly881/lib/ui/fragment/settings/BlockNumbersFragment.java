/*
 * Lists the current user's blocked numbers, with contact names and avatars, and lets each entry be
 * removed. A CursorLoader subclass queries BlackListContactsProvider through the static
 * mContentResolver that onCreateView sets, and an inner CursorAdapter binds each row. Tapping a
 * row's delete icon deletes the local row, forces loader 0 to reload, and starts RestAPIService
 * with a RemoveContactFromBlackListRequest. The service reports back through onReceiveResult. The
 * menu opens AddNewContactToBlackListFragment to add numbers.
 */
package com.norviro.freefly881.lib.ui.fragment.settings;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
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
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.requests.blacklist.RemoveContactFromBlackListRequest;
import com.norviro.freefly881.lib.sqlite.BlackListContactsProvider;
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

public class BlockNumbersFragment extends Fragment implements RestAPIResultReceiver.Receiver, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static so the static BlackCursorLoader can query with it. It is set in onCreateView, which
     * must run before any load.
     */
    private static ContentResolver mContentResolver;
    private String userId;
    private RestAPIResultReceiver mReceiver;
    private BlockAdapter bAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_numbers, container, false);
        mContentResolver = getActivity().getContentResolver();
        userId = FreeFlyApplication.getInstance().getProfileId();
        initList(view);
        // Loader id 0 is the id that onResume and the delete handler later force to reload.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces a reload on every resume, so numbers added in AddNewContactToBlackListFragment
        // appear on return. It relies on loader 0 having been created in onCreateView.
        getLoaderManager().getLoader(0).forceLoad();
    }

    private void initList(View view) {
        ListView blockListView = (ListView) view.findViewById(R.id.block_numbers_list);
        // The adapter starts with no cursor; onLoadFinished supplies one.
        bAdapter = new BlockAdapter(getActivity(), null, 0);
        blockListView.setAdapter(bAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.block_numbers, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.add_block_number) {
            FragmentTransAction.openFragment(new AddNewContactToBlackListFragment());
        } else if (itemId == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            // Only STATUS_ERROR is handled. Every other code is ignored.
            case RestAPIService.STATUS_ERROR:
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new BlackCursorLoader(getActivity(), userId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, unlike changeCursor.
        bAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        bAdapter.swapCursor(null);
    }

    /**
     * Static nested class, so it holds no fragment reference and reaches the resolver only through
     * the static field. It only sees rows of the userId passed in.
     */
    private static class BlackCursorLoader extends CursorLoader {

        private String userId;

        public BlackCursorLoader(Context context, String userId) {
            super(context);
            this.userId = userId;
        }

        @Override
        public Cursor loadInBackground() {
            String[] PROJECTION_BLACK_LIST = new String[]{"_id", "number", "contactId"};
            String selection = "userId" + "=?";
            String[] selectionArgs = {userId};
            Cursor blackCursor = mContentResolver.query(BlackListContactsProvider.URI, PROJECTION_BLACK_LIST, selection, selectionArgs, null);
            // fill the cursor while still on the background thread
            blackCursor.getCount();
            return blackCursor;
        }
    }

    private class BlockAdapter extends CursorAdapter implements android.view.View.OnClickListener {
        Context ctx;
        private LayoutInflater inflater;
        private DisplayImageOptions options;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public BlockAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            ctx = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.contact_image_stub)
                    .showImageForEmptyUri(R.drawable.contact_image_stub)
                    .showImageOnFail(R.drawable.contact_image_stub)
                    .cacheInMemory(true).considerExifParams(true)
                    .build();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.item_block_contact, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            RoundImageLayout image = (RoundImageLayout) view.findViewById(R.id.blackListContactImageIv);
            TextView number = (TextView) view.findViewById(R.id.blackListContactNumberTv);
            TextView name = (TextView) view.findViewById(R.id.blackListContactNameTv);

            // The name comes from a second lookup by the stored contactId. Numbers added without a
            // contact give an empty name.
            int contactIdIndex = cursor.getColumnIndex("contactId");
            name.setText(getFirstAndLastNameOfContactIfExist(cursor.getString(contactIdIndex)));

            ImageView deleteNumber = (ImageView) view.findViewById(R.id.del_block_number);
            // The row's _id is put on the delete icon so onClick knows which black-list row to
            // remove.
            deleteNumber.setTag(cursor.getString(cursor.getColumnIndex("_id")));
            deleteNumber.setOnClickListener(this);

            String unformatedPhoneNumber = cursor.getString(cursor.getColumnIndex("number"));

            // Only the text before the first newline is shown. For "12345\nxyz", indexOf returns 5
            // and "12345" is displayed; with no newline the whole string is kept.
            int lastIndex = unformatedPhoneNumber.indexOf("\n");
            if (lastIndex == -1) {
                lastIndex = unformatedPhoneNumber.length();
            }
            String formatedPhoneNumber = unformatedPhoneNumber.substring(0, lastIndex);
            number.setText(formatedPhoneNumber);

            // The avatar file is found from the shortened number, and the stub image covers
            // loading, empty and failed cases.
            String imageUri = Uri.fromFile(Util.getContactAvatarPath(formatedPhoneNumber)).toString();
            DeveloperUtils.michaelLog(imageUri);
            ImageLoader.getInstance().displayImage(imageUri, image.getImageView(), options, animateFirstListener);
        }

        /**
         * Rows cannot be selected; the only action is the delete icon's click listener.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public void onClick(View v) {
            // Scans every black-list row, with no userId filter, and queues a delete for each row
            // whose _id equals the tag. The number of the last matching row is kept for the server
            // request.
            String deleteContactID = (String) v.getTag();
            String currentId;
            String currentNumber = null;
            ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            final String[] PROJECTION_BLACK_LIST = new String[]{"_id", "number"};
            Cursor cursor = mContentResolver.query(BlackListContactsProvider.URI, PROJECTION_BLACK_LIST, null, null, null);
            while (cursor.moveToNext()) {
                currentId = cursor.getString(cursor.getColumnIndex("_id"));
                if (deleteContactID.equals(currentId)) {
                    currentNumber = cursor.getString(cursor.getColumnIndex("number"));
                    final Uri deleteUri = BlackListContactsProvider.URI.buildUpon()
                            .appendPath(currentId).build();
                    batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                }
            }
            cursor.close();
            try {
                mContentResolver.applyBatch("com.norviro.freefly881", batch);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            // The local delete, notification and forced reload happen before the server request
            // starts, whatever that request's outcome.
            mContentResolver.notifyChange(BlackListContactsProvider.URI, null, false);
            getLoaderManager().getLoader(0).forceLoad();
            unblockContact(currentNumber);
        }

        private void unblockContact(String number) {
            // A new receiver is made per request and routes its results to this fragment's
            // onReceiveResult.
            mReceiver = new RestAPIResultReceiver(new Handler());
            mReceiver.setReceiver(BlockNumbersFragment.this);
            Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), RestAPIService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("request", new RemoveContactFromBlackListRequest(number));
            getActivity().startService(intent);
        }
    }

    /**
     * Returns an empty string when id is null or no contact matches. Otherwise it scans all
     * contacts, compares each integer _id as a string with id, and formats the last match with the
     * country-dependent Util.getNameByCountry.
     */
    private String getFirstAndLastNameOfContactIfExist(String id) {

        String firstName, lastName, _Id;
        String nameFromBoth = "";

        if (id == null) {
            return nameFromBoth;
        }

        final String[] PROJECTION_BLACK_LIST = new String[]{"contactId"};
        Cursor blackCursor = mContentResolver.query(BlackListContactsProvider.URI, PROJECTION_BLACK_LIST, null, null, null);
        final ArrayList<String> contactsIDs = new ArrayList<>();

        if (blackCursor != null) {
            while (blackCursor.moveToNext()) {
                String contactsId = blackCursor.getString(0);
                if (contactsId != null) {
                    contactsIDs.add(contactsId);
                }
            }
            blackCursor.close();
        }

        final String[] PROJECTION = new String[]{"_id", "firstName", "lastName"};

        final Cursor cursor = mContentResolver.query(ContactsProvider.URI, PROJECTION, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Converting the integer to a string lets it be compared with the contactId string
                // stored in the black-list row.
                _Id = cursor.getInt(0) + "";
                if (_Id.equals(id)) {
                    firstName = cursor.getString(1);
                    lastName = cursor.getString(2);
                    nameFromBoth = Util.getNameByCountry(firstName, lastName);
                }
            }
            cursor.close();
        }

        return nameFromBoth;

    }
}
