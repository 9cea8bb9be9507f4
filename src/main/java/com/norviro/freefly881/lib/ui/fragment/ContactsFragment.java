/*
 * Shows the current user's contacts in a sticky-header list, loaded from ContactsProvider by a
 * CursorLoader whose id is the profile id. The profile is the UserProvider row with the highest
 * _id and is re-queried each time it is needed. A favorites toggle, saved in FreeFlyApplication,
 * sets showOnlyFavorite and restarts the loader. The same flag also shapes the text filter query,
 * which matches the typed text against names, number and several other fields. Tapping a row opens
 * ContactDetailsFragment for that contact, and pull-to-refresh starts a contact sync after a
 * one-second delay.
 */
package com.norviro.freefly881.lib.ui.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FilterQueryProvider;
import android.widget.ToggleButton;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.UserProvider;
import com.norviro.freefly881.lib.ui.ContactsAdapter;
import com.norviro.freefly881.lib.ui.fragment.contacts.ContactDetailsFragment;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.SyncUtil;
import com.norviro.freefly881.lib.utils.Util;

import java.util.Arrays;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        CompoundButton.OnCheckedChangeListener {

	/**
	 * The loader and the filter query both use this projection, so the adapter sees the same
	 * columns whether the list is loaded or filtered.
	 */
	private static final String[] CONTACTS_PROJECTION = new String[] {
			"_id", "firstName",
            "lastName", "number",
                "isFavorite", "serverId",
                "avatarPath", "displayed_name" };

    private ContactsAdapter adapter;

    private StickyListHeadersListView mContactList;

    /**
     * Read by onCreateLoader and by the filter query. It is restored from the application in
     * onCreateView and changed by the toggle.
     */
    private boolean showOnlyFavorite = false;

	public static ContactsFragment newInstance() {
		ContactsFragment fragment = new ContactsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();

        // The profile id doubles as the loader id, and restartLoader drops any loader with that id
        // and builds a new one through onCreateLoader. With no profile nothing loads and the list
        // keeps its current cursor.
        final Profile profile = getProfile();
		if (profile != null) {
			getLoaderManager().restartLoader(profile.getId(), null, this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contacts,
				container, false);

        // The restored value is applied to the switch and the loader at the end of this method,
        // after the listener is attached.
        showOnlyFavorite = FreeFlyApplication.getInstance().isFavoritesOn();

        final ToggleButton favoritesSwitch = (ToggleButton) rootView.findViewById(R.id.favoritesOnlyTb);
        favoritesSwitch.setOnCheckedChangeListener(this);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Created inside the refresh callback, so the delayed Runnable runs on the UI
                // thread. After 1000 ms it hides the spinner and starts the sync, without waiting
                // for the sync to finish.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        SyncUtil.startSyncContacts();
                    }
                }, 1000);
            }
        });

        mContactList = (StickyListHeadersListView) rootView.findViewById(R.id.contactsLv);
        // Section headers scroll away with the list instead of staying pinned.
        mContactList.setAreHeadersSticky(false);
        mContactList.setFastScrollAlwaysVisible(false);

        adapter = new ContactsAdapter(getActivity());
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                ContentResolver contentResolver = getActivity().getContentResolver();
                final Profile profile = getProfile();
                // Like the loader, only the current user's contacts, and only favorites while the
                // switch is on. The text conditions have ten placeholders after those, and the
                // args array below must be the same length.
                final String selection = "userId" + "=? AND " +
                        (showOnlyFavorite ? "isFavorite" + "=? AND " : "") + "(" +
                        "firstName" + " LIKE ? OR " +
                        "lastName" + " LIKE ? OR " +
                        "firstName" + " || ' ' ||  " + "lastName" + " LIKE ? OR " +
                        "lastName" + " || ' ' ||  " + "firstName" + " LIKE ? OR " +
                        "displayed_name" + " LIKE ? OR " +
                        "number" + " LIKE ? OR " +
                        "link" + " LIKE ? OR " +
                        "email" + " LIKE ? OR " +
                        "mobilePhone" + " LIKE ? OR " +
                        "aboutMe" + " LIKE ? )";

                // Worked sizes: userId plus ten text placeholders make 11, and the isFavorite
                // placeholder adds one for 12.
                final String[] args = new String[showOnlyFavorite ? 12 : 11];
                // Each text argument wraps the typed text in wildcards for a substring match, e.g.
                // "ann" becomes "%ann%".
                Arrays.fill(args, "%" + constraint.toString() + "%");
                // The leading slots are overwritten with userId, and with "1" for isFavorite when
                // that clause is present. The last ten keep the wildcard text.
                args[0] = profile == null ? "" : Integer.toString(profile.getId());
                if (showOnlyFavorite) {
                    args[1] = "1";
                }

                DeveloperUtils.michaelLog(selection);
                DeveloperUtils.michaelLog(Arrays.toString(args));

                return contentResolver.query(
                        ContactsProvider.URI,
                        ContactsFragment.CONTACTS_PROJECTION,
                        selection,
                        args,
                        Util.getSortStringQueryByCountry() + " COLLATE NOCASE ASC");


            }
        });
        mContactList.setAdapter(adapter);

        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactDetailsFragment cdFragment = new ContactDetailsFragment();
                Bundle bundle = new Bundle();
                // The adapter's id for the tapped row identifies which contact the details
                // fragment shows.
                bundle.putLong("ff_extra_contact_id", adapter.getItemId(position));
                bundle.putBoolean("ff_is_new_contact", false);

                cdFragment.setArguments(bundle);
                FragmentTransAction.openFragment(cdFragment);

            }
        });

        // Starts the first load here, and onStart restarts it again each time the fragment becomes
        // visible.
        final Profile profile = getProfile();
        if (profile != null) {
            getLoaderManager().restartLoader(profile.getId(), null, this);
        }

        // Replays the saved favorites state so the switch, the flag and the loader selection
        // agree.
        if (showOnlyFavorite) {
            favoritesSwitch.setChecked(true);
            onCheckedChanged(favoritesSwitch, true);
        }
		return rootView;
	}

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Saved in the application object so the next onCreateView restores the same choice.
        FreeFlyApplication.getInstance().setFavoritesOn(isChecked);

        showOnlyFavorite = isChecked;

        final Profile profile = getProfile();
        // The restart makes onCreateLoader build its selection again with the new flag.
        if (profile != null) {
            getLoaderManager().restartLoader(profile.getId(), null, this);
        }
    }

    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id is the profile id, so it converts straight back into the userId argument;
        // for example, id 42 becomes "42".
        String userId = Integer.toString(id);
        DeveloperUtils.michaelLog("userId - " + userId);
        String selection = "userId" + "=?";
        String[] selectionArgs = new String[] { userId };

        if (showOnlyFavorite) {
            selection = "isFavorite" + "=? AND " +
                    "userId" + "=?";
            // The argument order follows the placeholders: isFavorite comes first, then userId.
            selectionArgs = new String[] { "1", userId };
        }

		return new CursorLoader(getActivity(), ContactsProvider.URI, CONTACTS_PROJECTION,
				selection, selectionArgs, Util.getSortStringQueryByCountry()
						+ " COLLATE NOCASE ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Fast scrolling and the scrollbar are on only above 20 rows. Exactly 20 rows, or a null
        // cursor, turns both off.
        if (data != null && data.getCount() > 20) {
            mContactList.setFastScrollEnabled(true);
            mContactList.setVerticalScrollBarEnabled(true);
        } else {
            mContactList.setFastScrollEnabled(false);
            mContactList.setVerticalScrollBarEnabled(false);
        }

        adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader's data is about to become invalid.
		adapter.swapCursor(null);
	}

	/**
	 * Does nothing before onCreateView has created the adapter.
	 */
	public void filter(String query) {
        if (adapter != null && adapter.getFilter() != null) {
            adapter.getFilter().filter(query);
        }
	}

	public void updateList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
	}

    /**
     * Returns the newest profile by _id, or null when the query gives no cursor, no rows, or
     * cannot move to the first row. The cursor is closed on every path.
     */
    private Profile getProfile() {
        ContentResolver cr = getActivity().getContentResolver();

        final Cursor profileCursor = cr.query(
                UserProvider.URI,
                Profile.PROFILE_PROJECTION,
                null,
                null,
                "_id DESC");

        if (profileCursor == null || profileCursor.getCount() == 0 || !profileCursor.moveToFirst()) {
            if (profileCursor != null) {
                profileCursor.close();
            }
            return null;
        }

        // The Profile is built from the current row before the cursor is closed.
        final Profile profile = new Profile(profileCursor);
        profileCursor.close();
        return profile;
    }
}
