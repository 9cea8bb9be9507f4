/*
 * Searches a remote contact directory by a typed query, narrowed by optional field checkboxes and
 * by country, state and city, and lists the results page by page with avatars. Loader 0 fills the
 * country spinner from CountryProvider with a placeholder row on top. Picking a country restarts
 * loader 3 for that country's states, which switches between a state spinner and a free-text state
 * field. A search builds a SearchContactRequest and starts RestAPIService with a result receiver;
 * onReceiveResult shows the page, adds it to savedContactsList and starts loadAvatars, whose
 * background thread posts photos back in list order. Scrolling to the end requests the next page,
 * and the list, page number and finished flag are carried through instance state.
 */
package com.norviro.freefly881.lib.ui.fragment.contacts;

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

public class AddContactFragment extends Fragment implements RestAPIResultReceiver.Receiver, CompoundButton.OnCheckedChangeListener, LoaderManager.LoaderCallbacks<Cursor>{

	private EditText searchEt;
	private TextView globalText;
	/**
	 * Static, so these hold the views of whichever instance last ran initUi.
	 */
	private static EditText stateEt, cityEt;
	private ImageView acceptGlobalIv;
	private LinearLayout criteriasLL;
	private RelativeLayout countryRL;
	private Spinner states;
	private static Spinner countries;
	private CheckBox allCriteriaCb, keywordsCb, firstLastNameCb, 
		freeFly881Cb, businessCb, professionCb, emailCb, mobilePhoneCb;
	
	private SearchContactsAdapter adapter;
	private ListView contacts;

	/**
	 * Set to 0 by a new search or by clearing the query, so the first request sends page 0;
	 * onScroll increments it before each follow-up request.
	 */
	private int pageNumber = 1;
	/**
	 * Stops onScroll from sending a second request while one is running; set only in onScroll and
	 * cleared when a result or error arrives.
	 */
	private boolean isLoading = false;
	/**
	 * Set when a page returns fewer than SIZE_OF_PAGE contacts, after which scrolling requests no
	 * more pages.
	 */
	private boolean isListFinished = false;
	/**
	 * Orientation recorded in search before freezing the screen and put back when the request
	 * ends.
	 */
	private int defScreenOrientation = -1;
	
	/**
	 * A page of 49 contacts marks the list finished; a page of 50 lets the next scroll ask for
	 * more.
	 */
	private final int SIZE_OF_PAGE = 50;
	/**
	 * Field names sent in the request, one for each checked criterion box, collected by
	 * getCheckedFields.
	 */
	public static final String	FREE_FLY_881_NUMBER_FIELD	= "number";
	public static final String	FIRST_LAST_NAME_FIELD		= "name";
	public static final String	EMAIL_FIELD					= "email";
	public static final String	BUSINESS_FIELD				= "company";
	public static final String	PROFESSION_FIELD			= "occupation";
	public static final String	KEYWORDS_FIELD				= "keywords";
	public static final String	MOBILE_PHONE_NUMBER_FIELD	= "mobilePhone";
	/**
	 * Columns read from the country provider; also the schema of the placeholder rows added to
	 * both the country and the state cursors.
	 */
	private static final String[] COUNTRY_PROJECTION = { "_id", "name", "code",
		"phoneCode", "serverId" };

	
	/**
	 * Every page received so far, in order, kept for instance state; null means no results yet,
	 * and showContacts creates it on the first page.
	 */
	private List<Contact> savedContactsList;
	
	private SimpleCursorAdapter countryAdapter;
	
	private SimpleCursorAdapter statesAdapter;
	private String city;
	private String country;
	private RestAPIResultReceiver mReceiver;
	private String state;
	/**
	 * Matches the "_id" of the placeholder row that extendCursor puts at the top of the state
	 * list.
	 */
	private static final long DEFAULT_STATE_ID = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_add_contact, container, false);
		
		// Restored before initUi runs, because initUi refills the adapter from savedContactsList.
		if (savedInstanceState != null) {
			savedContactsList = (List<Contact>) savedInstanceState.getSerializable("list");
			pageNumber = savedInstanceState.getInt("pageNumber");
			isListFinished = savedInstanceState.getBoolean("isListFinished");
		}
		
		// Starts the country query; its callbacks are this fragment's onCreateLoader,
		// onLoadFinished and onLoaderReset.
		getLoaderManager().initLoader(0, null, this);
		
		initUi(view);
		initListeners();
		
		return view;
	}


	private void initUi(View view) {
		searchEt = (EditText) view.findViewById(R.id.searchContactEt);
		contacts = (ListView) view.findViewById(R.id.contactsLv);
		
		globalText = (TextView) view.findViewById(R.id.globalTextTv);
		stateEt =  (EditText) view.findViewById(R.id.stateET);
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
		
		// Set before initListeners attaches the listeners, so no onCheckedChanged runs here.
		allCriteriaCb.setChecked(true);
		
		adapter = new SearchContactsAdapter(getActivity());
		contacts.setAdapter(adapter);
		
		// Refills a restored list and resolves its avatars again; loadAvatars skips the download
		// for any contact whose file already exists.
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
		
		// Both adapters start with no cursor; the countries arrive in onLoadFinished and the
		// states in extendCursor.
		countryAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.spinner_layout, null, 
				new String[] { "name" }, 
				new int[] { android.R.id.text1 }, 0);
		statesAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.spinner_layout, null, 
				new String[] { "name" }, 
				new int[] { android.R.id.text1 }, 0);
		
		countries.setAdapter(countryAdapter);
		states.setAdapter(statesAdapter);
		
		countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The selected item is a row of the merged cursor, so the placeholder row yields
				// serverId "-1" and a state query that finds nothing for that id. City and state
				// text are then cleared, and the state field is enabled only for a real country.
				Cursor c = (Cursor)countries.getSelectedItem();
				String countryId = c.getString(c.getColumnIndex("serverId"));
				getCountryStatesById(countryId);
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
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Changing the state invalidates any city typed for the old one.
				clearCity();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isHandled = false;
				// Only the Done action starts a search; other actions return false so the default
				// handling goes on.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					searchGlobal();
					isHandled = true;
				}
				return isHandled;
			}
		});
		searchEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				String phone = s.toString();
				// An emptied query brings back the filter panels, hides the list and drops all
				// results; any text hides the filters and shows the list without searching.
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
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				 // Fires when the last item is visible on a non-empty list that may have more
				 // pages and has no request running; e.g. first 42, 8 visible, 50 total gives 50
				 // == 50. Country, state and city keep the values read by the last searchGlobal.
				 if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount != 0) && (!isListFinished) && (!isLoading)) {
					 isLoading = true;
					 pageNumber++;
						String requestStr = searchEt.getText().toString();
						search(requestStr, getCheckedFields());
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
	
	/**
	 * Position 0 is the "select country" placeholder row prepended in onLoadFinished.
	 */
	private void checkStateAvailability(int position) {
		if (position > 0) {
			stateEt.setEnabled(true);
		} else {
			stateEt.setEnabled(false);
		}
	}

	/**
	 * An empty query does nothing; otherwise results are dropped and page 0 is requested with the
	 * location filters read at this moment.
	 */
	private void searchGlobal() {
		String requestStr = searchEt.getText().toString();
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
	
	/**
	 * A serverId of -1 (the placeholder) or no selection gives an empty country; e.g. serverId 7
	 * gives "7".
	 */
	private void getCountry() {
		Cursor c = (Cursor)countries.getSelectedItem();
		if (c != null) {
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
	
	/**
	 * With the spinner shown, the placeholder (_id -1) gives "" and any other row its name; with
	 * the text field shown, its text is used. Otherwise state keeps its last value.
	 */
	private void getState() {
		if (states.getVisibility() == View.VISIBLE) {
			if (states.getSelectedItemId() == DEFAULT_STATE_ID) {
				state = "";
			} else {
				Cursor statesCursor = (Cursor)states.getSelectedItem();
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
		// Keeps "all criteria" exclusive with the seven single boxes. setChecked calls here
		// re-enter this method, but CompoundButton fires only on a real change, so unCheckAll on
		// boxes already clear triggers nothing.
		if (isChecked) {
			if (buttonView.getId() == R.id.allCriteriaCb) {
				unCheckAll();
			} else {
				allCriteriaCb.setChecked(false);
			}
			//если все галочки все равно выбраны, то ставим флаг только на аля критериа
			if (keywordsCb.isChecked() && firstLastNameCb.isChecked() 
					&& freeFly881Cb.isChecked() && businessCb.isChecked()
					&& professionCb.isChecked() && emailCb.isChecked() && mobilePhoneCb.isChecked()) {
				unCheckAll();
				allCriteriaCb.setChecked(true);
			}
		} else {
			//когда пользователь снимает с одной галочки, проверяем не сняты ли все
			if (!keywordsCb.isChecked() && !firstLastNameCb.isChecked() 
					&& !freeFly881Cb.isChecked() && !businessCb.isChecked()
					&& !professionCb.isChecked() && !emailCb.isChecked() && !mobilePhoneCb.isChecked()) {
				allCriteriaCb.setChecked(true);
			} 
		}
	}

	/**
	 * "All criteria" has no field name, and while it is checked the single boxes are clear, so an
	 * empty array is sent then.
	 */
	private String[] getCheckedFields() {
		List<String> checkedFields = new ArrayList<String>();
		if (keywordsCb.isChecked()) {
			checkedFields.add(KEYWORDS_FIELD);
		}
		if (firstLastNameCb.isChecked()) {
			checkedFields.add(FIRST_LAST_NAME_FIELD);	
		}
		if (freeFly881Cb.isChecked()) {
			checkedFields.add(FREE_FLY_881_NUMBER_FIELD);
		}
		if (businessCb.isChecked()) {
			checkedFields.add(BUSINESS_FIELD);
		}
		if (professionCb.isChecked()) {
			checkedFields.add(PROFESSION_FIELD);
		}
		if (emailCb.isChecked()) {
			checkedFields.add(EMAIL_FIELD);
		}
		if (mobilePhoneCb.isChecked()) {
			checkedFields.add(MOBILE_PHONE_NUMBER_FIELD);
		}
		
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
		super.onSaveInstanceState(outState);
		// When showContacts builds the list it is an ArrayList and so serializable; null is saved
		// as null.
		outState.putSerializable("list", (Serializable)savedContactsList);
		outState.putInt("pageNumber", pageNumber);
		outState.putBoolean("isListFinished", isListFinished);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	ProgressDialog	dialog;			
	
	/**
	 * A new receiver per request, with a Handler on the calling thread, delivers onReceiveResult
	 * there. The current orientation is saved and then frozen until the result or error comes
	 * back.
	 */
	private void search(String request, String[] fields) {
		mReceiver = new RestAPIResultReceiver(new Handler());
		mReceiver.setReceiver(this);
		
		Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), RestAPIService.class);
		intent.putExtra("receiver", mReceiver);
		intent.putExtra("request", new SearchContactRequest(request, pageNumber, fields, country, state, city));
		
		defScreenOrientation = getActivity().getRequestedOrientation();
		Util.freezeScreenOrientation(getActivity());
		getActivity().startService(intent);
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
		case RestAPIService.STATUS_RUNNING:			
			// The dialog opened here is the one the finished and error cases dismiss, so those
			// cases expect this status to have come first.
			dialog = new ProgressDialog(getActivity());
			dialog.show();
			break;
		case RestAPIService.STATUS_FINISHED:
			dialog.dismiss();
			// A short page means the server has nothing beyond it.
			Contact[] contacts = (Contact[])resultData.getSerializable("request_result");
			if (contacts.length < SIZE_OF_PAGE) {
				isListFinished = true;
			} else {
				isListFinished = false;
			}
			showContacts(contacts);
			isLoading = false;
			getActivity().setRequestedOrientation(defScreenOrientation);
			break;
		case RestAPIService.STATUS_ERROR:
			dialog.dismiss();
			// The server error code is passed to DeveloperUtils.handleServerErrorByCode; with no
			// exception in the bundle, only the dialog and state are reset.
			ServerException se = (ServerException)resultData.getSerializable("ff_extra_server_exception");
			if (se != null) {
				DeveloperUtils.handleServerErrorByCode(getActivity(), se.getCode());
			}
			isLoading = false;
			getActivity().setRequestedOrientation(defScreenOrientation);
			break;
		}
	}

	private void showContacts(Contact[] contacts) {
		// The adapter gets only the new page; savedContactsList gathers every page.
		adapter.setContacts(Arrays.asList(contacts));
		if (savedContactsList == null) {
			// Copied into an ArrayList because the list from Arrays.asList is fixed-size and the
			// addAll of later pages would throw on it.
			savedContactsList = new ArrayList<Contact>(Arrays.asList(contacts));
		} else {
			savedContactsList.addAll(Arrays.asList(contacts));
		}
		
		loadAvatars(contacts);
	}
	
	/**
	 * Runs on a background thread and posts one message per contact, in list order. A contact
	 * whose download throws IOException posts a message with no photo.
	 */
	private void loadAvatars(final Contact[] contacts) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (Contact c : contacts) {
					// The stub marker string means the contact has no remote image.
					if (c.getImage() != null && !c.getImage().equals("R.drawable.contact_image_stub")) {
						try {
							URL url = new URL(c.getImage());
							File file = Util.getContactAvatarPath(c.getNumber());
							// Avatars are cached on disk by contact number; an existing file is
							// reused without any network access.
							if (!file.exists()) {
								URLConnection ucon = url.openConnection();
								InputStream is = ucon.getInputStream();
								BufferedInputStream bis = new BufferedInputStream(is);

								// Reads the stream byte by byte into a buffer that starts at 50
								// bytes and grows as needed, then writes it out whole.
								ByteArrayBuffer baf = new ByteArrayBuffer(50);
								int current = 0;
								while ((current = bis.read()) != -1) {
									baf.append((byte) current);
								}
								
								FileOutputStream fos = new FileOutputStream(file);
								fos.write(baf.toByteArray());
								fos.close();
							}
							
							// The contact's image now points at the local file, and that URI is
							// what the adapter receives.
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
					} else {
						// A stub contact still posts a message, so there is exactly one message
						// per contact and the photos line up with the list rows.
						Uri uri = Uri.parse("R.drawable.contact_image_stub");
						String fileUri = uri.toString();
						c.setImage(fileUri);
						Message msg = new Message();
						msg.obj = fileUri;
						photoDownloadedHandler.sendMessage(msg);
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Bound to the looper of the thread that creates the fragment; addNextPhoto relies on messages
	 * arriving in list order, and an empty message gives a null photo.
	 */
	private Handler photoDownloadedHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String photo = (String)msg.obj;
			adapter.addNextPhoto(photo);
			return false;
		}
	});
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Serves only loader 0, since the states loader has its own callbacks; countries come
		// sorted by name.
		return new CursorLoader(getActivity(), CountryProvider.URI, 
				COUNTRY_PROJECTION, null, null, "name asc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Extends cursor:
		MatrixCursor extras = new MatrixCursor(COUNTRY_PROJECTION);
		// The placeholder has "_id" and serverId -1, which getCountry and checkStateAvailability
		// read as no country chosen.
		extras.addRow(new String[] { "-1", getString(R.string.select_country), "", "", "-1" });
		Cursor[] cursors = { extras, data };
		Cursor extendedCursor = new MergeCursor(cursors);
		
		countryAdapter.swapCursor(extendedCursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the country cursor so the adapter holds no reference to a closed one.
		countryAdapter.swapCursor(null);
	}
	
	private void getCountryStatesById(final String countryId) {
		LoaderManager.LoaderCallbacks<Cursor> statesLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				String[] PROJECTION = { "_id", "name", "country_id" };
				String selection = "country_id = ?";
				// The anonymous callbacks capture countryId, so each restart queries the country
				// just picked.
				String[] selectionArgs = { countryId };
				return new CursorLoader(getActivity(), StateProvider.URI, 
						PROJECTION, selection, selectionArgs, null);
			}
			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				// A country with states gets the spinner, headed by the placeholder and set to it;
				// one without states gets the free-text field.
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
			public void onLoaderReset(Loader<Cursor> loader) {}
		};
		
		// restartLoader, unlike initLoader, drops the previous country's query, so id 3 always
		// runs with the new callbacks.
		getLoaderManager().restartLoader(3, null, statesLoader);
	}

	private void extendCursor(Cursor data) {
		MatrixCursor extras = new MatrixCursor(COUNTRY_PROJECTION);
		// The placeholder uses COUNTRY_PROJECTION, not the states columns. This works because
		// "_id" and "name" are the first two columns in both, which is all the adapter and
		// getState read. Its "_id" of -1 is what DEFAULT_STATE_ID matches.
		extras.addRow(new String[] { "-1", getString(R.string.select_state), "", "", "-1" });
		Cursor[] cursors = { extras, data };
		// The placeholder cursor goes first so it is position 0 of the state spinner.
		Cursor extendedCursor = new MergeCursor(cursors);
		
		statesAdapter.swapCursor(extendedCursor);
	}
}
