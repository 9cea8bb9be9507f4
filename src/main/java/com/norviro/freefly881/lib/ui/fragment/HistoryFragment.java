package com.norviro.freefly881.lib.ui.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.sqlite.NotAddedContactsProvider;
import com.norviro.freefly881.lib.ui.HistoryAdapter;
import com.norviro.freefly881.lib.ui.fragment.contacts.DetailCallsHistoryFragment;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.utils.SyncUtil;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Call history list fed by a CursorLoader. A long press switches the list into a multi-select
 * action mode whose menu deletes history records.
 */
public class HistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private ActionMode mActionMode;
	private StickyListHeadersListView historyList;
	private HistoryAdapter adapter;
	private static String[] CALL_RECORDS_PROJECTION = {
			"JOIN", "history_contacts._id",
			"contacts._id",
			"contacts.firstName",
			"contacts.lastName",
			"contacts.avatarPath",
			"history_contacts.call_duration",
			"history_contacts.call_date",
			"history_contacts.contact_number",
			"history_contacts.status_code",
			"notaddedcontacts._id",
			"notaddedcontacts.notAddedFirstName",
			"notaddedcontacts.notAddedLastName" };

	public static HistoryFragment newInstance() {
		HistoryFragment fragment = new HistoryFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_history_contacts, container, false);

		final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is hidden and the voicemail sync started only after a one-second
				// delay, posted to the thread that created this Handler.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshLayout.setRefreshing(false);
						SyncUtil.startSyncVoiceMail();
					}
				}, 1000);

			}

		});

		historyList = (StickyListHeadersListView) rootView.findViewById(R.id.contactsLv);
		historyList.setAreHeadersSticky(false);
		historyList.setFastScrollEnabled(false);
		historyList.setFastScrollAlwaysVisible(false);

		adapter = new HistoryAdapter(getActivity());
		historyList.setAdapter(adapter);

		// Multiple-choice mode is what makes getCheckedItemPositions track every row; the action
		// mode, the title count and the delete query all read it.
		historyList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Profile profile = FreeFlyApplication.getInstance().getProfile();

		if (profile != null) {
			// The profile id doubles as the loader id. Without a profile no loader is started, and
			// the list stays empty.
			getLoaderManager().initLoader(profile.getId(), null, this);
		}
		historyList.setOnItemLongClickListener(modeCallbackLongClickListener);
		historyList.setOnItemClickListener(startDetailCallsHistoryActivityListener);
		return rootView;
	}


	/**
	 * Click handler for normal mode. It drops any leftover checks and opens the detail screen for
	 * the row's number. The not-added flag is set only when the number is in the not-added table
	 * and not in the user's own contacts.
	 */
	AdapterView.OnItemClickListener startDetailCallsHistoryActivityListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			clearChecked();
			DetailCallsHistoryFragment cdFragment = new DetailCallsHistoryFragment();
			Bundle arguments = new Bundle();
			arguments.putString("ff_extra_contact_number", adapter.getItem(position).getNumber());
			if (isContactNotAdded(adapter.getItem(position).getNumber()) && !isContactAdded(adapter.getItem(position).getNumber())) {
				arguments.putBoolean("ff_is_contact_not_added", true);
			}
			cdFragment.setArguments(arguments);

			FragmentTransAction.openFragment(cdFragment);
		}
	};


	/**
	 * Used while the action mode is active. The list toggles the row's check itself, so this only
	 * refreshes the title or ends the mode.
	 */
	private AdapterView.OnItemClickListener modeCallbackOneClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			setActionModeTitleOrFinish();
		}
	};

	/**
	 * With no row checked, the mode is finished and the detail-opening click is restored;
	 * otherwise the title shows the count, e.g. "3 selected".
	 */
	private void setActionModeTitleOrFinish() {
		SparseBooleanArray array = historyList.getCheckedItemPositions();
		int arraySize = getActualSizeOfCheckedListView(array);
		if (arraySize == 0) {
			mActionMode.finish();
			historyList.setOnItemClickListener(startDetailCallsHistoryActivityListener);
		} else if (mActionMode != null) {
			mActionMode.setTitle(arraySize + " " + getResources().getString(R.string.selected));
		}
	}

	/**
	 * The array keeps unchecked rows as false entries, so size() would overcount. Only true values
	 * are counted: {0:true, 4:false, 7:true} gives 2.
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

	private boolean isContactNotAdded(String number) {
		ContentResolver contentResolver = getActivity().getContentResolver();
		String[] CONTACTS_PROJECTION = {
				"notAddedNumber" };

		String selection = "notAddedNumber=?";
		String[] selectionArgs = {number };

		Cursor cursor = contentResolver.query(NotAddedContactsProvider.URI,
				CONTACTS_PROJECTION, selection, selectionArgs, null);

		return cursor.getCount() != 0;
	}

	/**
	 * The match is scoped to the current profile id, so another user's contacts do not count.
	 */
	private boolean isContactAdded(String number) {
		ContentResolver contentResolver = getActivity().getContentResolver();
		String userId = FreeFlyApplication.getInstance().getProfileId();

		String[] CONTACTS_PROJECTION = {
				"number" };

		String selection = "userId=? AND number=?";
		String[] selectionArgs = {userId, number };

		Cursor cursor = contentResolver.query(ContactsProvider.URI,
				CONTACTS_PROJECTION, selection, selectionArgs, null);

		return cursor.getCount() != 0;
	}

	@Override
	public void onStart() {
		super.onStart();
		Profile profile = FreeFlyApplication.getInstance().getProfile();
		if (profile != null) {
			// Restarting rather than reusing the loader re-queries the history every time the
			// fragment starts.
			getLoaderManager().restartLoader(profile.getId(), null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Newest calls first.
		return new CursorLoader(getActivity(), HistoryRecordsProvider.URI,
				CALL_RECORDS_PROJECTION, null, null, "call_date DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		adapter.changeCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		adapter.changeCursor(null);
	}

	/**
	 * A long press toggles the pressed row. The first one also starts the action mode and swaps in
	 * the selection click handler. Returning true consumes the press.
	 */
	private AdapterView.OnItemLongClickListener modeCallbackLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			SparseBooleanArray array = historyList.getCheckedItemPositions();
			boolean wasChecked = array != null ? array.get(position) : false;
			historyList.setItemChecked(position, !wasChecked);
			if (mActionMode == null) {
				mActionMode = getActivity().startActionMode(new ModeCallback());
				historyList.setOnItemClickListener(modeCallbackOneClickListener);
			}
			setActionModeTitleOrFinish();

			return true;
		}
	};


	/**
	 * keyAt gives the list position, not the index inside the array.
	 */
	public void clearChecked() {
		SparseBooleanArray checkedItems = historyList.getCheckedItemPositions();
		if (checkedItems != null) {
			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i)) {
					historyList.setItemChecked(checkedItems.keyAt(i), false);
				}
			}
		}
	}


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
			Toast.makeText(getActivity(), R.string.deleted_items,
					Toast.LENGTH_SHORT).show();
			int itemId = item.getItemId();
			if (itemId == R.id.action_delete_history_calls) {
				String deleteNumbers = getSelectedNumbersStringToQuery();
				// Rows are deleted by contact number, so every history record with a selected
				// number goes, not just the checked rows.
				getActivity().getContentResolver().delete(HistoryRecordsProvider.URI, "contact_number IN " + deleteNumbers, null);
				mActionMode.finish();
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Back to normal mode: clearing the field lets the next long press start a fresh mode,
			// the detail click handler returns, and all rows are unchecked.
			mActionMode = null;
			historyList.setOnItemClickListener(startDetailCallsHistoryActivityListener);
			adapter.notifyDataSetChanged();
			clearChecked();
		}
	}

	/**
	 * Builds an SQL IN list from the checked rows, e.g. ('123', '456'). Null numbers become the
	 * literal NULL.
	 */
	private String getSelectedNumbersStringToQuery() {
		StringBuilder sb = new StringBuilder("(");
		SparseBooleanArray array = historyList.getCheckedItemPositions();
		for (int i = 0; i < array.size(); i++) {
			if (array.valueAt(i)) {
				// numbers are quoted as SQL literals so they cannot alter the query
				String number = adapter.getItem(array.keyAt(i)).getNumber();
				sb.append(number != null ? DatabaseUtils.sqlEscapeString(number) : "NULL");
				sb.append(", ");
			}
		}
		// Drops the trailing ", " left after the last number.
		sb.delete(sb.length() - 2, sb.length());
		sb.append(")");
		return sb.toString();
	}
}
