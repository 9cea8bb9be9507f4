/*
 * Shows one phone number's call history: a header with the matching contact's name, status and
 * avatar, or just the bare number, above a list of calls that supports multi-select deletion.
 * onCreateView resolves the contact once from the arguments, onStart fills the header, and
 * onResume restarts a CursorLoader whose rows feed DetailHistoryAdapter. A long-press starts an
 * ActionMode that swaps the list's click listener, and ModeCallback deletes the checked rows by
 * _id through HistoryRecordsProvider. Tapping the header places a SIP call, and the info icon
 * opens the contact's details.
 */
package com.norviro.freefly881.lib.ui.fragment.contacts;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.Contact;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.sqlite.NotAddedContactsProvider;
import com.norviro.freefly881.lib.ui.DetailHistoryAdapter;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.ui.fragment.settings.ClearHistoryFragment;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.Util;

import java.io.File;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DetailCallsHistoryFragment extends Fragment {
    /**
     * Header row; a tap on it dials the contact's number.
     */
    private LinearLayout historyDetailsCallLl;
    private TextView number;
    private TextView name;
    private RoundImageLayout avatar;
    private TextView status;
    private ImageView contactInfo;
    private TextView justNumber;
    /**
     * Number taken from the arguments; both the contact lookup and the history query filter on it.
     */
    private String contactNumber;
    private StickyListHeadersListView personalHistory;
    private DetailHistoryAdapter adapter;
    /**
     * Set only when fillData put an image into the avatar, so onDestroy knows there is a bitmap to
     * recycle.
     */
    private boolean need2Recycle;
    /**
     * The _id of the matching contact row, passed on to ContactDetailsFragment. It stays 0 when no
     * row matched.
     */
    private long contactId;
    private Contact thisContact;
    /**
     * Non-null only while selection mode is active; ModeCallback.onDestroyActionMode resets it.
     */
    private ActionMode mActionMode;
    /**
     * Chooses which provider and which column names are used to look up the contact.
     */
    private boolean isContactNotAdded;

    /**
     * Column names are qualified with their table because history_contacts and contacts both have
     * an _id column.
     */
    private static String[] CALL_RECORDS_PROJECTION = new String[]{
            "JOIN",

            "history_contacts._id",
            "contacts._id",
            "contacts.firstName",
            "contacts.lastName",
            "contacts.avatarPath",
            "history_contacts.call_duration",
            "history_contacts.call_date",
            "history_contacts.contact_number",
            "history_contacts.status_code",
            "history_contacts.records",
            "history_contacts.voice_mail_path",
    };

    /**
     * Click listener used outside selection mode. In CHOICE_MODE_MULTIPLE a tap already toggles
     * the row's check, so clearing all checks undoes that and a plain tap selects nothing.
     */
    private AdapterView.OnItemClickListener nullClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            clearChecked();
        }
    };
    /**
     * Click listener used during selection mode: the list has already toggled the tapped row, so
     * only the title needs refreshing, or the mode ends when nothing is left checked.
     */
    private AdapterView.OnItemClickListener modeCallbackClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            setActionModeTitleOrFinish();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_detail_calls_history, container, false);

        Bundle extras = getArguments();
        if (extras != null && extras.containsKey("ff_is_contact_not_added")) {
            isContactNotAdded = extras.getBoolean("ff_is_contact_not_added");
        }
        // Both branches query by number and keep only the first matching row. When no row matches,
        // thisContact stays null and fillData shows only the number.
        if (!isContactNotAdded) {
            if (extras != null && extras.containsKey("ff_extra_contact_number")) {
                contactNumber = extras.getString("ff_extra_contact_number");
                ContentResolver resolver = getActivity().getContentResolver();
                String[] projection = new String[]{
                        "firstName",
                        "lastName",
                        "displayed_name",
                        "number",
                        "aboutMe",
                        "mobilePhone",
                        "link",
                        "website",
                        "occupation",
                        "email",
                        "country_id",
                        "state",
                        "city",
                        "isFavorite",
                        "serverId",
                        "avatarPath",
                        "sign",
                        "company",
                        "_id"
                };
                Cursor c = resolver.query(ContactsProvider.URI, projection, "number=?",
                        new String[]{contactNumber}, null);
                if (c != null && c.getCount() != 0 && c.moveToFirst()) {
                    // The Contact is built from the cursor's current row, so it must come after
                    // moveToFirst.
                    thisContact = new Contact(c);
                    int id_index = c.getColumnIndex("_id");
                    contactId = c.getLong(id_index);
                    c.close();
                }
            }
        } else {
            if (extras != null && extras.containsKey("ff_extra_contact_number")) {
                contactNumber = extras.getString("ff_extra_contact_number");
                ContentResolver resolver = getActivity().getContentResolver();
                String[] projection = new String[]{
                        "notAddedFirstName",
                        "notAddedLastName",
                        "notAddedNumber",
                        "notAddedAboutMe",
                        "notAddedMobilePhone",
                        "notAddedLink",
                        "website",
                        "occupation",
                        "notAddedEmail",
                        "notAddedServerId",
                        "notAddedAvatarPath",
                        "notAddedCompany",
                        "notAddedCountryId",
                        "state",
                        "city",
                        "_id"
                };
                Cursor c = resolver.query(NotAddedContactsProvider.URI, projection, "notAddedNumber=?",
                        new String[]{contactNumber}, null);
                if (c != null && c.getCount() != 0 && c.moveToFirst()) {
                    // The extra true argument builds the Contact from the notAdded-prefixed column
                    // set queried above.
                    thisContact = new Contact(c, true);
                    int id_index = c.getColumnIndex("_id");
                    contactId = c.getLong(id_index);
                    c.close();
                }
            }
        }

        // initUi must run first, because initListeners attaches listeners to the views it finds.
        initUi(view);
        initListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader makes a new loader on every resume, so the history is read again with a
        // fresh cutoff, for example after a call placed from here or rows deleted elsewhere.
        getLoaderManager().restartLoader(0, null, new HistoryCallsLoader());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView, so thisContact and contactNumber are already resolved when the
        // header is filled.
        fillData(getView());
    }

    private void initUi(View mainView) {
        historyDetailsCallLl = (LinearLayout) mainView.findViewById(R.id.history_details_call_ll);
        number = (TextView) mainView.findViewById(R.id.numberTv);
        name = (TextView) mainView.findViewById(R.id.nameTv);
        status = (TextView) mainView.findViewById(R.id.statusTv);
        avatar = (RoundImageLayout) mainView.findViewById(R.id.avatarRoundIv);
        justNumber = (TextView) mainView.findViewById(R.id.justNumber);
        contactInfo = (ImageView) mainView.findViewById(R.id.contact_info);

        personalHistory = (StickyListHeadersListView) mainView.findViewById(R.id.historyLv);

        // Headers scroll with the list rather than sticking, and fast scroll is turned off.
        personalHistory.setAreHeadersSticky(false);
        personalHistory.setFastScrollEnabled(false);
        personalHistory.setFastScrollAlwaysVisible(false);

        adapter = new DetailHistoryAdapter(getActivity());
        personalHistory.setAdapter(adapter);

        // Multiple choice lets the long-press and click listeners keep a set of checked positions.
        personalHistory.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    }

    private void initListeners() {
        personalHistory.setOnItemClickListener(nullClickListener);
        personalHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Inverts the long-pressed row's check, then updates the action mode from the new
                // count.
                SparseBooleanArray array = personalHistory.getCheckedItemPositions();
                boolean isChecked = (array != null) && array.get(position);
                personalHistory.setItemChecked(position, !isChecked);
                setActionModeTitleOrFinish();
                // Returning true consumes the long-press, so no item click follows it.
                return true;
            }
        });

        historyDetailsCallLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dials through the application's SIP service using the number stored in the
                // resolved contact.
                FreeFlyApplication.getInstance().getSipService().call(
                        thisContact.getNumber());
            }
        });

        contactInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactDetailsFragment cdFragment = new ContactDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("ff_extra_contact_id", contactId);
                bundle.putBoolean("ff_is_new_contact", false);
                // The not-added flag is set only when Util finds no stored entry for the number.
                if (!Util.isNumberInDB(getActivity(), contactNumber)) {
                    bundle.putBoolean("ff_is_contact_not_added", true);
                }
                cdFragment.setArguments(bundle);
                FragmentTransAction.openFragment(cdFragment);
            }
        });
    }

    /**
     * Starts the action mode on the first selection and switches taps to
     * modeCallbackClickListener. It ends the mode when the count reaches zero; otherwise the title
     * shows the count, e.g. "2 " plus the selected string.
     */
    private void setActionModeTitleOrFinish() {
        SparseBooleanArray array = personalHistory.getCheckedItemPositions();
        int arraySize = getActualSizeOfCheckedListView(array);
        if (mActionMode == null) {
            mActionMode = getActivity().startActionMode(new ModeCallback());
            personalHistory.setOnItemClickListener(modeCallbackClickListener);
        }
        if (arraySize == 0) {
            // Finishing calls ModeCallback.onDestroyActionMode, which also clears mActionMode and
            // the checks.
            mActionMode.finish();
            personalHistory.setOnItemClickListener(nullClickListener);
        } else if (mActionMode != null) {
            mActionMode.setTitle(arraySize + " " + getResources().getString(R.string.selected));
        }
    }

    /**
     * SparseBooleanArray keeps positions that were checked and then unchecked, stored as false, so
     * size() alone overcounts. For {0:true, 3:false, 5:true} this returns 2.
     */
    private int getActualSizeOfCheckedListView(SparseBooleanArray array) {
        int size = 0;
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                if (array.valueAt(i)) {
                    size++;
                }
            }
        }
        return size;
    }

    private void fillData(View mainView) {
        // With no resolved contact, the plain number is shown and the contact block is hidden.
        if (thisContact == null) {
            justNumber.setText(contactNumber);
            justNumber.setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.contactInfoLl).setVisibility(View.GONE);
        } else {
            // Setting number here also matters for onOptionsItemSelected, which treats non-empty
            // text as "contact known".
            number.setText(contactNumber);
            name.setText(thisContact.getName());
            status.setText(thisContact.getSign());

            // Avatar lookup order: a file named by the number under getCacheDirString(), then
            // under CACHE_DIR, then the contact's own photo URI.
            File file = new File(FreeFlyApplication.getInstance().getCacheDirString() + contactNumber);
            Uri imageUri;
            if (file.exists()) {
                imageUri = Uri.fromFile(file);
            } else {
                file = new File(FreeFlyApplication.CACHE_DIR + contactNumber);
                if (file.exists()) {
                    imageUri = Uri.fromFile(file);
                } else {
                    imageUri = thisContact.getPhoto();
                }
            }
            if (imageUri != null) {
                avatar.getImageView().setImageURI(imageUri);
                need2Recycle = true;
            }
            avatar.setText(thisContact.getAvatarName());
            // Initials drawn by the avatar are set to 50sp.
            avatar.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            justNumber.setVisibility(View.GONE);
            mainView.findViewById(R.id.contactInfoLl).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.detail_calls_history, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call onCreateOptionsMenu would not run and the delete-history item would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_delete_history_for_contact) {
            ClearHistoryFragment cdFragment = new ClearHistoryFragment();
            Bundle arguments = new Bundle();
            // The number view has text only when a contact was resolved, so ClearHistoryFragment
            // gets the contact's name in that case and the bare number otherwise.
            if (!number.getText().toString().equals("")) {
                arguments.putString("ff_extra_contact_name", name.getText().toString());
            } else {
                arguments.putString("ff_extra_contact_number", justNumber.getText().toString());
            }
            cdFragment.setArguments(arguments);
            FragmentTransAction.openFragment(cdFragment);
        }
        // The superclass result is returned even when the delete item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bitmap is recycled only when fillData set an image, and the view is cleared so it no
        // longer points at the recycled bitmap.
        if (need2Recycle) {
            BitmapDrawable bd = (BitmapDrawable) avatar.getDrawable();
            if (bd != null) {
                bd.getBitmap().recycle();
                avatar.getImageView().setImageBitmap(null);
            }
        }
    }

    /**
     * Unchecks every position that is still true. Entries left as false stay in the array, which
     * getActualSizeOfCheckedListView accounts for.
     */
    public void clearChecked() {
        SparseBooleanArray checkedItems = personalHistory.getCheckedItemPositions();
        if (checkedItems != null) {
            for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {
                    personalHistory.setItemChecked(checkedItems.keyAt(i), false);
                }
            }
        }
    }

    // Builds "(id1, id2, ...)" from the checked list rows for an SQL IN clause.
    private String getSelectedIdsStringToQuery() {
        // Example: checked positions 1 and 4 whose items have ids 17 and 42 build "(17, 42, " and
        // then "(17, 42)" once the trailing ", " is dropped.
        StringBuilder sb = new StringBuilder("(");
        SparseBooleanArray array = personalHistory.getCheckedItemPositions();
        for (int i = 0; i < array.size(); i++) {
            if (array.valueAt(i)) {
                // Positions map to adapter items, so the ids are database row ids and not list
                // positions.
                sb.append(adapter.getItem(array.keyAt(i)).getId());
                sb.append(", ");
            }
        }
        sb.delete(sb.length() - 2, sb.length());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Callback for the multi-select action bar. It shows the history_group menu and deletes the
     * checked calls.
     */
    class ModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.history_group, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_delete_history_calls) {
                // The toast is shown before the delete call runs.
                Toast.makeText(getActivity(), getResources().getString(R.string.deleted_items), Toast.LENGTH_SHORT).show();
                String deleteIds = getSelectedIdsStringToQuery();
                // Deletes history rows whose _id is in the list built from the checked positions.
                getActivity().getContentResolver().delete(HistoryRecordsProvider.URI,
                        "_id IN " + deleteIds, null);
                // Ending the mode here resets the listener and the checks through
                // onDestroyActionMode.
                mActionMode.finish();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next long-press start a new action mode.
            mActionMode = null;
            personalHistory.setOnItemClickListener(nullClickListener);
            adapter.notifyDataSetChanged();
            clearChecked();
        }
    }

    /**
     * Loads the rows for contactNumber, newest first, and passes each cursor to the adapter.
     */
    private class HistoryCallsLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The cutoff hides history rows dated later than now. onResume restarts the loader, so
            // the time is taken again on every resume.
            String where = "history_contacts.contact_number=? AND call_date <= " + new Date().getTime();
            // The number is bound as a selection argument, while the cutoff time is concatenated
            // into the SQL as a number.
            String[] whereArgs = new String[]{contactNumber};
            // call_date DESC sorts the list from the newest call to the oldest.
            return new CursorLoader(getActivity(), HistoryRecordsProvider.URI, CALL_RECORDS_PROJECTION, where, whereArgs, "call_date DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Each finished load replaces the adapter's cursor, for example after onResume
            // restarts the loader.
            adapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Passing null removes the cursor from the adapter when the loader is reset.
            adapter.changeCursor(null);
        }
    }
}
