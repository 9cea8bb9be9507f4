/*
 * Lets the user delete call history records from the history content provider, either for all
 * history rows or for one chosen number, limited to records older than a chosen age. onCreateView
 * reads an optional number or name from the arguments. initUi builds both spinners from provider
 * queries and wires the listeners, and fillData then preselects that user if it is in the list.
 * History numbers are shown as contact names where the contacts provider knows them, so a deletion
 * has to map the chosen label back to a number and then to history row ids. Nothing is deleted
 * until both the delete button and the dialog's OK button are pressed.
 */
package com.norviro.freefly881.lib.ui.fragment.settings;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ClearHistoryFragment extends Fragment implements
		AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Shows the label of the chosen time range; onItemSelected keeps it in step with the time
	 * spinner.
	 */
	private TextView timeTv;
	private Spinner timeSpinner, userSpinner;
	/**
	 * Labels of the user spinner. There is one per distinct history number, in first-seen order,
	 * and a contact's display name replaces any number the contacts provider knows. The array is
	 * replaced after each deletion.
	 */
	private String[] numbers;
	/**
	 * Maps contact number to display name. It is refilled from the contacts provider each time
	 * getHistoryNumbers runs, and clearHistory uses it in reverse to turn a selected name back
	 * into a number.
	 */
	private Map<String, String> entryNumbersAndNamesMap;
	/**
	 * Maps history row id, kept as text so it can be passed as a selection argument, to that row's
	 * contact number. It is filled once, in initUi.
	 */
	private Map<String, String> entryIdsAndNumbersMap;
	private CheckBox checkBoxAllUsers, checkBoxSpecificUser;
	private ContentResolver mContentResolver;
	// Age thresholds in ms, matching the order of the time spinner entries
	private long[] timesInMs = { 0, 31556940000L, 15778440000L, 7889220000L,
			2629746000L, 1209600000L, 604800000L };
	/**
	 * Number, or name when no number was passed, used to preselect a user. It is null when the
	 * fragment has no arguments.
	 */
	private String receivedNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_clear_history, container,
				false);

		// Must be set before initUi, because its provider queries use it.
		mContentResolver = getActivity().getContentResolver();

		Bundle bundle = getArguments();
		if (bundle != null) {
			receivedNumber = bundle
					.getString("ff_extra_contact_number");
			// A missing or empty number falls back to the contact name, which can still match a
			// spinner label shown as a name.
			if (receivedNumber == null || receivedNumber.equals("")) {
				receivedNumber = bundle
						.getString("ff_extra_contact_name");
			}
		}

		// initUi fills numbers and fillData reads it, so this order is required.
		initUi(view);
		fillData();
		return view;
	}

	private void initUi(View mainView) {
		timeTv = (TextView) mainView.findViewById(R.id.time_Tv);
		timeSpinner = (Spinner) mainView.findViewById(R.id.selectTimeSpinner);
		userSpinner = (Spinner) mainView.findViewById(R.id.selectUserSpinner);
		checkBoxAllUsers = (CheckBox) mainView
				.findViewById(R.id.check_box_all_users);
		checkBoxSpecificUser = (CheckBox) mainView
				.findViewById(R.id.check_box_specific_user);
		Button deleteHistoryBtn = (Button) mainView
				.findViewById(R.id.clear_history_btn);

		Resources res = getResources();
		// These labels are in the same order as timesInMs, because clearHistory uses the spinner
		// position as an index into that array.
		String[] times = { res.getString(R.string.for_all_times), 
				getResources().getString(R.string.older_than_one_year),
				getResources().getString(R.string.older_than_six_months),
				getResources().getString(R.string.older_than_three_months),
				getResources().getString(R.string.older_than_one_month),
				getResources().getString(R.string.older_than_two_weeks),
				getResources().getString(R.string.older_than_one_week) };
		timeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_layout, times));

		// Both lookups run before the user adapter is built, since the adapter takes the numbers
		// array as it is at this point.
		getHistoryNumbers();
		getHistoryIdsAndNumbers();

		userSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_layout, numbers));

		timeSpinner.setOnItemSelectedListener(this);
		userSpinner.setOnItemSelectedListener(this);
		checkBoxAllUsers.setOnCheckedChangeListener(this);
		checkBoxSpecificUser.setOnCheckedChangeListener(this);

		deleteHistoryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// With an empty history there is no user to choose, so the button does nothing. It
				// also does nothing while neither box is checked.
				if (numbers.length != 0) {

					if (checkBoxAllUsers.isChecked()
							|| checkBoxSpecificUser.isChecked()) {
						final Dialog dialog = new Dialog(getActivity());

						dialog.setTitle(getResources().getString(
								R.string.clear_history));
						dialog.setContentView(R.layout.dialog_clear_history);

						Button dialogButton = (Button) dialog
								.findViewById(R.id.dialogButtonOK);

						dialogButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();

										// The user list is reloaded so that users left with no
										// history rows drop out of the spinner. A new adapter is
										// needed because getHistoryNumbers replaces the array.
										clearHistory();

										getHistoryNumbers();

										userSpinner.setAdapter(new ArrayAdapter<String>(
												getActivity(),
												R.layout.spinner_layout,
												numbers));
									}
								});

						dialog.show();
					}
				}
			}
		});
	}

	private void fillData() {
		timeSpinner.setSelection(0);
		userSpinner.setSelection(0);
		// The user spinner becomes clickable only while the specific-user box is checked; see
		// onCheckedChanged.
		userSpinner.setClickable(false);
        int position = -1;
        if (receivedNumber != null) {
            // The last matching entry wins. If nothing matches, the first entry stays selected
            // and neither box is checked, so nobody's history is chosen.
            for (int i = 0; i < numbers.length; i++) {
                if (numbers[i].equals(receivedNumber)) {
                    position = i;
                }
            }
            if (position != -1) {
                userSpinner.setSelection(position);
                checkBoxSpecificUser.setChecked(true);
            }
        }
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {

		// User spinner changes need no handling here, since clearHistory reads the selected item
		// when it runs.
		if (parent.getId() == R.id.selectTimeSpinner) {
			timeTv.setText((String) parent.getItemAtPosition(pos));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The two boxes exclude each other, but both may be unchecked. Unchecking the other box
		// from here calls this listener again for that box with isChecked false, and for the
		// specific-user box that also disables the user spinner.
		int checkBoxId = buttonView.getId();
		if (checkBoxId == R.id.check_box_all_users) {
			if (isChecked) {
				checkBoxSpecificUser.setChecked(false);
				userSpinner.setClickable(false);
			}
		} else if (checkBoxId == R.id.check_box_specific_user) {
			if (isChecked) {
				userSpinner.setClickable(true);
				checkBoxAllUsers.setChecked(false);
			} else
				userSpinner.setClickable(false);
		}
	}
	
	/**
	 * Yields one entry per history row, so a number called several times appears several times
	 * until the set conversion below removes the repeats.
	 */
	private void getHistoryNumbers() {
		ArrayList<String> numbersList = new ArrayList<String>();
		String[] PROJECTION = new String[] { "contact_number" };
		Cursor cursor = mContentResolver.query(HistoryRecordsProvider.URI,
				PROJECTION, null, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String number = cursor.getString(0);
				numbersList.add(number);
			}
		}
		cursor.close();

		// show contact names instead of numbers where a contact is known
		Set<String> namesAndNumbersSet = compareHistoryNumbersWithExistingContactsByNumber(numbersList);
		numbers = namesAndNumbersSet.toArray(new String[namesAndNumbersSet
				.size()]);
	}

	/**
	 * Builds the number-to-name map from all contacts, where a later contact replaces an earlier
	 * one with the same number. It then maps each history number to its contact name, or to itself
	 * if there is none. Map keys are unique, so each history number adds exactly one entry and the
	 * list holds i + 1 items after step i. Example: history [A, B, A] with contacts {A: Ann} gives
	 * [Ann, B, Ann] and returns the ordered set [Ann, B].
	 */
	private Set<String> compareHistoryNumbersWithExistingContactsByNumber(
			ArrayList<String> historyNumbers) {
		ArrayList<String> listOfNumbersAndNames = new ArrayList<String>();
		String[] PROJECTION = new String[] { "number",
				"firstName",
				"lastName" };
		Cursor cursor = mContentResolver.query(ContactsProvider.URI,
				PROJECTION, null, null, null);
		assert cursor != null;

		entryNumbersAndNamesMap = new HashMap<String, String>();
		while (cursor.moveToNext()) {
			String firstName = cursor.getString(1);
			String lastName = cursor.getString(2);
			entryNumbersAndNamesMap.put(cursor.getString(0),
					Util.getNameByCountry(firstName, lastName));
		}
		cursor.close();

		for (int i = 0; i < historyNumbers.size(); i++) {
			for (Map.Entry<String, String> entry : entryNumbersAndNamesMap
					.entrySet()) {
				String contactNumber = entry.getKey();
				String contactFirstLastName = entry.getValue();
				if (historyNumbers.get(i).equals(contactNumber)) {
					listOfNumbersAndNames.add(contactFirstLastName);
				}
			}
			// Nothing was added for this number, so the list is still at size i and the raw number
			// is used.
			if (listOfNumbersAndNames.size() <= i) {
				listOfNumbersAndNames.add(historyNumbers.get(i));
			}
		}

		// The LinkedHashSet drops repeated labels but keeps first-seen order for the spinner.
		Set<String> numbersSet = new LinkedHashSet<String>();
		for (String nameOrNumber : listOfNumbersAndNames) {
			numbersSet.add(nameOrNumber);
		}

		return numbersSet;
	}

	private void getHistoryIdsAndNumbers() {
		entryIdsAndNumbersMap = new HashMap<String, String>();

		String[] PROJECTION = new String[] { "_id",
				"contact_number" };

		Cursor cursor = mContentResolver.query(HistoryRecordsProvider.URI,
				PROJECTION, null, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				// The id is stored as text because it is passed as a selection argument for the
				// _id column.
				entryIdsAndNumbersMap.put("" + cursor.getInt(0) + "",
						cursor.getString(1));
			}
			cursor.close();
		}
	}

	private void clearHistory() {
		// The spinner position indexes timesInMs directly.
		int timeSelection = getTimeSelection();

		String selection = null;

		if (checkBoxAllUsers.isChecked()) {
			ArrayList<String> ids = new ArrayList<String>();

			// Deletes row by row by id, and the cutoff is recomputed from the current time for
			// each row. With the first time entry, timesInMs[0] is 0, so the cutoff is the current
			// time and every listed row dated before this moment is deleted.
			for (Map.Entry<String, String> entry : entryIdsAndNumbersMap
					.entrySet()) {
				String id = entry.getKey();

				selection = "_id=? AND "
						+ "call_date" + "<?";
				String timeWas = Long.toString((new Date().getTime())
						- timesInMs[timeSelection]);
				String[] historyArgs = { id, timeWas };

				mContentResolver.delete(HistoryRecordsProvider.URI, selection,
						historyArgs);
			}
		} else {
			// A user label is either a display name or a raw number. It is first matched against
			// contact names, where the last match in map iteration order wins, and it is used as
			// the number itself when no name matches.
			if (checkBoxSpecificUser.isChecked()) {
				String number = null;
				if (userSpinner.getSelectedItem() != null) {
					String currentNumberOrName = userSpinner.getSelectedItem()
							.toString();
					for (Map.Entry<String, String> entry : entryNumbersAndNamesMap
							.entrySet()) {
						String contactNumber = entry.getKey();
						String contactFirstLastName = entry.getValue();
						if (contactFirstLastName.equals(currentNumberOrName)) {
							number = contactNumber;
						}
					}
					if (number == null) {
						number = currentNumberOrName;
					}

					// Each history row that holds the resolved number is deleted if its call_date
					// is before the cutoff. For spinner position p, the cutoff is the current time
					// in ms minus timesInMs[p].
					for (Map.Entry<String, String> entry : entryIdsAndNumbersMap
							.entrySet()) {
						String id = entry.getKey();
						String contactNumberById = entry.getValue();
						if (number.equals(contactNumberById)) {
							selection = "_id=? AND "
									+ "call_date"
									+ "<?";
							String timeWas = Long
									.toString((new Date().getTime())
											- timesInMs[timeSelection]);
							Log.d("Quillon", "timeWas: " + timeWas
									+ ", selected: " + timesInMs[timeSelection]
									+ ", current: " + new Date().getTime());
							String[] historyArgs = { id, timeWas };

							mContentResolver.delete(HistoryRecordsProvider.URI,
									selection, historyArgs);
						}
					}
				}
			}
		}
	}

	private int getTimeSelection() {
		return timeSpinner.getSelectedItemPosition();
	}
}
