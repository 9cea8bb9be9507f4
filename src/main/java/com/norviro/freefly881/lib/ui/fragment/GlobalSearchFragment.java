/*
 * The fragment runs a paged contact search against a background REST service, with checkboxes
 * choosing which contact fields to match and optional country, state and city filters.
 * searchGlobal captures the filters and sends the first request; onReceiveResult shows each page
 * and adds it to savedContactsList. A worker thread then fetches avatars and posts each photo path
 * back through photoDownloadedHandler. Countries come from loader 0 with a placeholder row put
 * first; picking one restarts loader 3 for its states, which decides whether a state spinner or a
 * free-text state field is shown. Scrolling to the end asks for the next page, with isLoading and
 * isListFinished controlling when that happens.
 */
package com.norviro.freefly881.lib.ui.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.gson.results.Contact;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.contacts.SearchContactRequest;
import com.norviro.freefly881.lib.sqlite.CountryProvider;
import com.norviro.freefly881.lib.sqlite.StateProvider;
import com.norviro.freefly881.lib.ui.SearchContactsAdapter;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Acts as the receiver for search results, the listener for every criteria checkbox and the
 * callbacks for the country loader.
 */
public class GlobalSearchFragment extends Fragment implements RestAPIResultReceiver.Receiver,
		CompoundButton.OnCheckedChangeListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Matches the "-1" _id of the placeholder row that extendCursor puts first in the state list,
	 * so getState can tell that no real state was picked.
	 */
	private static final long DEFAULT_STATE_ID = -1;

	/**
	 * Columns for country rows; the placeholder rows use the same five names, so a "serverId"
	 * lookup also works on a placeholder and gives -1.
	 */
	private static final String[] COUNTRY_PROJECTION = new String[] { "_id", "name", "code",
		"phoneCode", "serverId" };

	/**
	 * Values sent in the request's fields array; getCheckedFields adds them in the order these
	 * constants are declared.
	 */
	public static final String KEYWORDS_FIELD = "keywords";
	public static final String FIRST_LAST_NAME_FIELD = "name";
	public static final String FREE_FLY_881_NUMBER_FIELD = "number";
	public static final String BUSINESS_FIELD = "company";
	public static final String PROFESSION_FIELD = "occupation";
	public static final String EMAIL_FIELD = "email";
	public static final String MOBILE_PHONE_NUMBER_FIELD = "mobilePhone";

	private CheckBox allCriteriaCb;
	private CheckBox keywordsCb;
	private CheckBox firstLastNameCb;
	private CheckBox freeFly881Cb;
	private CheckBox businessCb;
	private CheckBox professionCb;
	private CheckBox emailCb;
	private CheckBox mobilePhoneCb;

	private EditText searchEt;
	/**
	 * Static so that the static clearCountryStateAndCity can reach them; each initUi call points
	 * them at the newest views.
	 */
	private static EditText stateEt;
	private static EditText cityEt;

	private TextView globalText;
	private ListView contacts;
	private ImageView acceptGlobalIv;
	private LinearLayout criteriasLL;
	private RelativeLayout countryRL;
	private static Spinner countries;
	private Spinner states;

	private SearchContactsAdapter adapter;

	private RestAPIResultReceiver mReceiver;

	/**
	 * Page index sent with each request; searchGlobal sets it to 0 and each scroll-triggered load
	 * adds 1 before sending.
	 */
	private int pageNumber = 1;
	/**
	 * True from a scroll-triggered request until its finished or error result, so further scroll
	 * events send no duplicate page request.
	 */
	private boolean isLoading = false;
	/**
	 * Set when a page comes back shorter than SIZE_OF_PAGE; it stops scroll loading until the next
	 * finished result clears it.
	 */
	private boolean isListFinished = false;
	/**
	 * All contacts received so far, across pages; null means no results yet, and it is what
	 * survives a configuration change.
	 */
	private List<Contact> savedContactsList;
	/**
	 * The orientation the activity had asked for before a request froze the screen.
	 */
	private int defScreenOrientation = -1;
	/**
	 * Page size used to detect the last page: 50 results means more may follow, while 37 marks the
	 * list as finished.
	 */
	private final int SIZE_OF_PAGE = 50;

	private String country;
	private String state;
	private String city;
	private SimpleCursorAdapter countryAdapter;
	private SimpleCursorAdapter statesAdapter;

	/**
	 * The handler binds to the looper of the thread that creates the fragment, so
	 * adapter.addNextPhoto runs there and not on the download thread. Returning false lets the
	 * Handler's own handleMessage run after this callback.
	 */
	private Handler photoDownloadedHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			String photo = (String) msg.obj;
			adapter.addNextPhoto(photo);
			return false;
		}
	});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_add_contact, container, false /* attachToRoot */);

		// Restores the list, page and finished flag saved in onSaveInstanceState. isLoading is not
		// saved and starts false.
		if (savedInstanceState != null) {
			savedContactsList = (List<Contact>) savedInstanceState.getSerializable("list");
			pageNumber = savedInstanceState.getInt("pageNumber");
			isListFinished = savedInstanceState.getBoolean("isListFinished");

		}
		// Starts the country query; the results arrive in onLoadFinished below and fill
		// countryAdapter.
		getLoaderManager().initLoader(0, null, this);
		// initUi must come first, because initListeners attaches listeners to the views it finds.
		initUi(view);
		initListeners();

		return view;
	}

	private void initUi(View view) {

		searchEt = (EditText) view.findViewById(R.id.searchContactEt);
		contacts = (ListView) view.findViewById(R.id.contactsLv);
		globalText = (TextView) view.findViewById(R.id.globalTextTv);
		stateEt = (EditText) view.findViewById(R.id.stateET);
		cityEt = (EditText) view.findViewById(R.id.cityET);
		acceptGlobalIv = (ImageView) view.findViewById(R.id.acceptGlobalSearchIv);
		criteriasLL = (LinearLayout) view.findViewById(R.id.globalCriteriasRL);
		countryRL = (RelativeLayout) view.findViewById(R.id.countryRL);
		countries = (Spinner) view.findViewById(R.id.countrySpinner);
		states = (Spinner) view.findViewById(R.id.stateSpinner);

		allCriteriaCb = (CheckBox) view.findViewById(R.id.allCriteriaCb);
		keywordsCb = (CheckBox) view.findViewById(R.id.KeywordsCb);
		firstLastNameCb = (CheckBox) view.findViewById(R.id.FirstLastNameCb);
		freeFly881Cb = (CheckBox) view.findViewById(R.id.FreeFly881Cb);
		businessCb = (CheckBox) view.findViewById(R.id.BusinessCb);
		professionCb = (CheckBox) view.findViewById(R.id.ProfessionCb);
		emailCb = (CheckBox) view.findViewById(R.id.EmailCb);
		mobilePhoneCb = (CheckBox) view.findViewById(R.id.MobilePhoneCb);

		// Set before any listener is attached, so onCheckedChanged does not run. With only "all"
		// checked, getCheckedFields returns an empty array.
		allCriteriaCb.setChecked(true);

		adapter = new SearchContactsAdapter(getActivity());
		contacts.setAdapter(adapter);

		// After a restore, shows the saved contacts again and reruns avatar loading. Avatars
		// already on disk are not downloaded again, because loadAvatars checks file.exists().
		if (savedContactsList != null) {
			adapter.setContacts(savedContactsList);
			Contact[] contactsArray = new Contact[savedContactsList.size()];
			savedContactsList.toArray(contactsArray);
			loadAvatars(contactsArray);
		}
	}

	private void initListeners() {

		allCriteriaCb.setOnCheckedChangeListener(this);
		keywordsCb.setOnCheckedChangeListener(this);
		firstLastNameCb.setOnCheckedChangeListener(this);
		freeFly881Cb.setOnCheckedChangeListener(this);
		businessCb.setOnCheckedChangeListener(this);
		professionCb.setOnCheckedChangeListener(this);
		emailCb.setOnCheckedChangeListener(this);
		mobilePhoneCb.setOnCheckedChangeListener(this);

		acceptGlobalIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchGlobal();
			}
		});

		// Both adapters start without a cursor: the country cursor comes from onLoadFinished and
		// the state cursor from extendCursor.
		countryAdapter = new SimpleCursorAdapter(getActivity(), R.layout.spinner_layout, null,
				new String[] { "name" }, new int[] { android.R.id.text1 }, 0);

		statesAdapter = new SimpleCursorAdapter(getActivity(), R.layout.spinner_layout, null,
				new String[] { "name" }, new int[] { android.R.id.text1 }, 0);

		countries.setAdapter(countryAdapter);
		states.setAdapter(statesAdapter);

		countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The item is a row of the merged cursor. The placeholder at position 0 gives
				// serverId "-1", so the state query then looks up country_id = -1.
				Cursor c = (Cursor) countries.getSelectedItem();
				String countryId = c.getString(c.getColumnIndex("serverId"));
				getCountryStatesById(countryId);

				// State and city belong to the old country, so both text fields are cleared.
				// Position 0 (the placeholder) leaves the state field disabled.
				clearCity();
				clearState();
				checkStateAvailability(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		states.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The city was typed for the previous state, so a new state selection clears it.
				clearCity();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The keyboard's Done action runs the same search as the accept icon; other
				// actions are left to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					searchGlobal();
					handled = true;
				}
				return handled;
			}
		});

		searchEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Editing only switches the screen and sends no request. Clearing the text brings
				// back the criteria and filter panels and drops all results and cached photos,
				// while any text hides them and shows the list.
				String phone = s.toString();
				if (TextUtils.isEmpty(phone)) {
					globalText.setVisibility(View.VISIBLE);
					criteriasLL.setVisibility(View.VISIBLE);
					countryRL.setVisibility(View.VISIBLE);
					contacts.setVisibility(View.GONE);
					savedContactsList = null;
					adapter.clear();
					adapter.getImages().clear();
					pageNumber = 0;
				} else {
					globalText.setVisibility(View.GONE);
					criteriasLL.setVisibility(View.GONE);
					countryRL.setVisibility(View.GONE);
					contacts.setVisibility(View.VISIBLE);
				}
			}
		});

		contacts.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible: for example first 40 + visible 10 = total
				// 50. The non-zero check keeps an empty list from asking for a page.
				if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0) {
					if (!isListFinished && !isLoading) {
						isLoading = true;
						// The next page uses the current text and checkboxes but the country,
						// state and city captured by the last searchGlobal.
						pageNumber++;
						String requestStr = searchEt.getText().toString();
						search(requestStr, getCheckedFields());
					}
				}
			}
		});
	}

	private void clearCity() {
		cityEt.setText("");
	}

	private void clearState() {
		stateEt.setText("");
	}

	private void checkStateAvailability(int position) {
		// Position 0 is the country placeholder, so a state can only be typed once a real country
		// is chosen.
		if (position > 0) {
			stateEt.setEnabled(true);
		} else {
			stateEt.setEnabled(false);
		}
	}

	private void searchGlobal() {
		String requestStr = searchEt.getText().toString();
		// Empty text sends nothing. Otherwise it clears paging and old results and captures the
		// location filters before the first request.
		if (!TextUtils.isEmpty(requestStr)) {
			savedContactsList = null;
			adapter.clear();
			adapter.getImages().clear();
			pageNumber = 0;
			getCountryStateAndCity();
			search(requestStr, getCheckedFields());
		}
	}

	private void getCountryStateAndCity() {
		getCountry();
		getState();
		getCity();
	}

	private void getCountry() {
		Cursor c = (Cursor) countries.getSelectedItem();
		if (c != null) {
			// A real row such as serverId 38 gives "38"; the placeholder's -1 and a missing
			// selection both give "".
			int countryServerId = c.getInt(c.getColumnIndex("serverId"));
			if (countryServerId != -1) {
				country = Integer.toString(countryServerId);
			} else {
				setDeafaultCountry();
			}
		} else {
			setDeafaultCountry();
		}
	}

	private void setDeafaultCountry() {
		country = "";
	}

	private void getState() {
		// The state comes from whichever widget the state loader left visible. The spinner's
		// placeholder gives "". If the selected cursor is null, or neither widget is visible,
		// state keeps its previous value.
		if (states.getVisibility() == View.VISIBLE) {
			if (states.getSelectedItemId() == DEFAULT_STATE_ID) {
				state = "";
			} else {
				Cursor statesCursor = (Cursor) states.getSelectedItem();
				if (statesCursor != null) {
					state = statesCursor.getString(statesCursor.getColumnIndex("name"));
				}

			}
		} else if (stateEt.getVisibility() == View.VISIBLE) {
			state = stateEt.getText().toString();
		}
	}

	private void getCity() {
		city = cityEt.getText().toString();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			if (buttonView.getId() == R.id.allCriteriaCb) {
				unCheckAll();
			} else {
				allCriteriaCb.setChecked(false);
			}
			if (keywordsCb.isChecked() && firstLastNameCb.isChecked() && freeFly881Cb.isChecked()
					&& businessCb.isChecked() && professionCb.isChecked() && emailCb.isChecked()
					&& mobilePhoneCb.isChecked()) {
				unCheckAll();
				allCriteriaCb.setChecked(true);
			}
		} else {
			if (!keywordsCb.isChecked() && !firstLastNameCb.isChecked() && !freeFly881Cb.isChecked()
					&& !businessCb.isChecked() && !professionCb.isChecked() && !emailCb.isChecked()
					&& !mobilePhoneCb.isChecked()) {
				allCriteriaCb.setChecked(true);
			}
		}
	}

	private String[] getCheckedFields() {
		// The "all" box has no field of its own, so the all-criteria state sends an empty array.
		List<String> checkedFields = new ArrayList<String>();
		if (keywordsCb.isChecked())
			checkedFields.add(KEYWORDS_FIELD);
		if (firstLastNameCb.isChecked())
			checkedFields.add(FIRST_LAST_NAME_FIELD);
		if (freeFly881Cb.isChecked())
			checkedFields.add(FREE_FLY_881_NUMBER_FIELD);
		if (businessCb.isChecked())
			checkedFields.add(BUSINESS_FIELD);
		if (professionCb.isChecked())
			checkedFields.add(PROFESSION_FIELD);
		if (emailCb.isChecked())
			checkedFields.add(EMAIL_FIELD);
		if (mobilePhoneCb.isChecked())
			checkedFields.add(MOBILE_PHONE_NUMBER_FIELD);
		return checkedFields.toArray(new String[checkedFields.size()]);
	}

	private void unCheckAll() {
		keywordsCb.setChecked(false);
		firstLastNameCb.setChecked(false);
		freeFly881Cb.setChecked(false);
		businessCb.setChecked(false);
		professionCb.setChecked(false);
		emailCb.setChecked(false);
		mobilePhoneCb.setChecked(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// savedContactsList may be null here; the restore in onCreateView then leaves it null.
		super.onSaveInstanceState(outState);
		outState.putSerializable("list", (Serializable) savedContactsList);
		outState.putInt("pageNumber", pageNumber);
		outState.putBoolean("isListFinished", isListFinished);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home button acts like the back key.
		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	private void search(String request, String[] fields) {

		// Each request gets a new receiver that reports to this fragment. The SearchContactRequest
		// carries the page number and the country, state and city strings as currently stored.
		mReceiver = new RestAPIResultReceiver(new Handler());
		mReceiver.setReceiver(this);

		final Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), RestAPIService.class);
		intent.putExtra("receiver", mReceiver);
		intent.putExtra(
				"request",
				new SearchContactRequest(request, pageNumber, fields, country, state, city));

		// The requested orientation is kept so the finished and error cases can restore it once the
		// screen has been frozen for the request.
		defScreenOrientation = getActivity().getRequestedOrientation();
		Util.freezeScreenOrientation(getActivity());

		getActivity().startService(intent);
	}

	/**
	 * Created when the service reports RUNNING and dismissed on FINISHED or ERROR.
	 */
	ProgressDialog dialog;

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {

		switch (resultCode) {
		// request started
		case RestAPIService.STATUS_RUNNING:
			dialog = new ProgressDialog(getActivity());
			dialog.show();
			break;

		// request finished
		case RestAPIService.STATUS_FINISHED:
			dialog.dismiss();
			Contact[] contacts = (Contact[]) resultData.getSerializable("request_result");
			// A page of exactly 50 results leaves loading open, so one more scroll request is sent
			// even if it returns 0.
			if (contacts.length < SIZE_OF_PAGE) {
				isListFinished = true;
			} else {
				isListFinished = false;
			}
			showContacts(contacts);
			isLoading = false;

			// Undoes the freeze applied in search.
			getActivity().setRequestedOrientation(defScreenOrientation);

			break;

		// server error
		case RestAPIService.STATUS_ERROR:
			dialog.dismiss();

			// The exception extra may be absent; isLoading is cleared either way, so a later
			// scroll can send another request.
			ServerException se =
					(ServerException) resultData.getSerializable("ff_extra_server_exception");
			if (se != null) {
				DeveloperUtils.handleServerErrorByCode(getActivity(), se.getCode());
			}

			isLoading = false;

			getActivity().setRequestedOrientation(defScreenOrientation);

			break;
		}
	}

	private void showContacts(Contact[] contacts) {
		// The adapter receives only this page's contacts, while savedContactsList gathers every
		// page, starting a new list after a reset.
		adapter.setContacts(Arrays.asList(contacts));

		if (savedContactsList == null) {
			savedContactsList = new ArrayList<Contact>(Arrays.asList(contacts));
		} else {
			savedContactsList.addAll(Arrays.asList(contacts));
		}

		loadAvatars(contacts);
	}

	private void loadAvatars(final Contact[] contacts) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				// One message is posted per contact, in list order, whether it gets the stub, a
				// file or nothing. The image is set on the Contact object itself, so
				// savedContactsList holds local paths for the next restore.
				for (Contact c : contacts) {
					if (c.getImage() == null || c.getImage().equals("R.drawable.contact_image_stub")) {

						Uri uri = Uri.parse("R.drawable.contact_image_stub");
						String fileUri = uri.toString();
						c.setImage(fileUri);

						Message msg = new Message();
						msg.obj = fileUri;
						photoDownloadedHandler.sendMessage(msg);
					} else {
						URL url;
						try {
							url = new URL(c.getImage());

							// The avatar is cached in a file named from the contact's number, and
							// the download runs only when that file is missing.
							File file = Util.getContactAvatarPath(c.getNumber());
							if (!file.exists()) {
								URLConnection ucon = url.openConnection();
								InputStream is = ucon.getInputStream();
								BufferedInputStream bis = new BufferedInputStream(is);

								// The buffer starts at 50 bytes and grows as each byte read from
								// the buffered stream is appended, until read returns -1.
								ByteArrayBuffer baf = new ByteArrayBuffer(50);
								int current = 0;
								while ((current = bis.read()) != -1) {
									baf.append((byte) current);
								}

								FileOutputStream fos = new FileOutputStream(file);
								fos.write(baf.toByteArray());
								fos.close();
							}

							String fileUri = Uri.fromFile(file).toString();
							c.setImage(fileUri);

							Message msg = new Message();
							msg.obj = fileUri;
							photoDownloadedHandler.sendMessage(msg);

						} catch (IOException ioe) {
							DeveloperUtils.michaelLog(ioe);
							// An empty photo keeps the later photos on their own contacts; this
							// row shows the stub.
							photoDownloadedHandler.sendMessage(new Message());
						}
					}
				}
			};
		}).start();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Countries are sorted by name, ascending.
		return new CursorLoader(getActivity(), CountryProvider.URI, COUNTRY_PROJECTION, null, null,
				"name asc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Prepends the "select country" row with _id and serverId -1, so position 0 is always this
		// placeholder; getCountry and checkStateAvailability depend on that.
		MatrixCursor extras = new MatrixCursor(COUNTRY_PROJECTION);
		extras.addRow(new String[] { "-1", getString(R.string.select_country), "", "", "-1" });

		Cursor[] cursors = { extras, data };
		Cursor extendedCursor = new MergeCursor(cursors);

		countryAdapter.swapCursor(extendedCursor);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		countryAdapter.swapCursor(null);
	}

	private void getCountryStatesById(final String countryId) {
		// New callbacks are built on each call around the chosen countryId.
		LoaderManager.LoaderCallbacks<Cursor> statesLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				final String[] PROJECTION = { "_id", "name", "country_id" };

				final String selection = "country_id = ?";
				final String[] selectionArgs = { countryId };
				return new CursorLoader(getActivity(), StateProvider.URI, PROJECTION, selection, selectionArgs, null);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				// Countries that have states get the spinner with its placeholder row selected;
				// the others get the free-text state field.
				if (data.getCount() > 0) {
					states.setVisibility(View.VISIBLE);
					stateEt.setVisibility(View.GONE);
					extendCursor(data);

					states.setSelection(0, true);
				} else {
					states.setVisibility(View.GONE);
					stateEt.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {

			}
		};

		// restartLoader with the fixed id 3 discards the previous state query, so results are
		// delivered only for the newest country.
		getLoaderManager().restartLoader(3, null, statesLoader);
	}

	private void extendCursor(Cursor data) {
		MatrixCursor extras = new MatrixCursor(COUNTRY_PROJECTION);
		// The placeholder's _id -1 equals DEFAULT_STATE_ID. It is built with the country columns,
		// not the state query's columns.
		extras.addRow(new String[] { "-1", getString(R.string.select_state), "", "", "-1" });

		Cursor[] cursors = { extras, data };
		Cursor extendedCursor = new MergeCursor(cursors);

		statesAdapter.swapCursor(extendedCursor);
	}

	/**
	 * Static, so it acts on whatever views the latest initUi call stored. Choosing position 0
	 * selects the country placeholder, and the text fields for state and city are emptied.
	 */
	public static void clearCountryStateAndCity() {
		countries.setSelection(0);
		stateEt.setText("");
		cityEt.setText("");
	}
}
