/*
 * Shows the user's profile for editing and sends the edits to the server. When the view is created
 * it reads the newest stored profile row, starts a thread that fetches the profile from the
 * server, stores it and refreshes the fields, and starts a loader over the country table that
 * fills the country spinner and then selects the profile's country and state. Submitting validates
 * every field into an UpdateProfile; if valid, a worker thread saves the avatar to the cache and
 * posts a multipart request. A successful post starts RestAPIService with a GetProfileRequest,
 * whose result comes back through mReceiver, which stores the profile and closes the fragment. The
 * fields profile, updateProfile, imageDrawable and isStateChosenByUser carry state between these
 * steps.
 */
package com.norviro.freefly881.lib.ui.fragment.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.gson.requests.UpdateProfile;
import com.norviro.freefly881.lib.data.gson.results.GsonResult;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.data.model.Gender;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.user.GetProfileRequest;
import com.norviro.freefly881.lib.sqlite.CountryProvider;
import com.norviro.freefly881.lib.sqlite.StateProvider;
import com.norviro.freefly881.lib.sqlite.UserProvider;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.ui.widget.AvatarDialog;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;
import com.norviro.freefly881.lib.utils.types.ErrorCode;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Acts as the callbacks for one cursor loader, id 0, over the country table.
 */
public class ProfileFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Column order matters: getCursorPositionById reads column 0 as _id, and COLUMN_SERVER_ID
	 * indexes serverId in this projection.
	 */
	private static final String[] COUNTRY_PROJECTION =
			new String[] {
					"_id",
					"name",
					"serverId"
			};
	/**
	 * Index of serverId in COUNTRY_PROJECTION, read from the selected spinner row in
	 * checkDataAndCreateUpdateProfile; reordering the projection changes the country id that is
	 * sent.
	 */
	private static final int COLUMN_SERVER_ID = 2;
	private RoundImageLayout contactImage;
	private TextView contactNameTv;
	private EditText status, fName, lName, city, myLink, website, keywords, aboutMe, company, state,
													 occupation;
	private ToggleButton publicEmail, publicPhone, hideInSearch;
	private TextView email, phone, country;
	private Spinner countries, states;
	private View stateSpinnerArrow;
	private SimpleCursorAdapter countryAdapter;
	private ProgressDialog pDialog;
	/**
	 * Last known profile, first read from the table and then replaced by updateUi after the server
	 * fetch. Field values are compared against it to set isDataChange, and the country and state
	 * selection is taken from it.
	 */
	private Profile profile;
	/**
	 * Set by checkDataAndCreateUpdateProfile and read by submit right after, to choose between
	 * posting and closing.
	 */
	private boolean isDataChange;
	/**
	 * Built on the UI thread in submit and serialized to JSON on the worker thread in post.
	 */
	private UpdateProfile updateProfile;
	private ArrayAdapter stateAdapter;
	/**
	 * Camera output file chosen in showAvatarDialog; onActivityResult with request 0 hands it to
	 * the crop activity.
	 */
	private File fileFromPhoto;
	/**
	 * False until the first country selection callback. That first callback leaves the state list
	 * built in onLoadFinished untouched; later ones rebuild it for the newly chosen country.
	 */
	private boolean isStateChosenByUser;
	/**
	 * Avatar drawable captured at the end of fillData; checkDataAndCreateUpdateProfile compares it
	 * by identity to detect a new avatar.
	 */
	private Drawable imageDrawable;
	/**
	 * Gets the results of the service request started in post, and post's own errors forwarded on
	 * the UI thread.
	 */
	private RestAPIResultReceiver mReceiver;
	private LinearLayout flNameLL;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		// The server fetch runs in parallel with the local read below; whichever finishes last
		// decides what the fields show.
		updateProfileInBackground();
		profile = getProfile();
		DeveloperUtils.michaelLog(profile);
		// Loader callbacks read countryAdapter and the spinners, which initUi assigns.
		getLoaderManager().initLoader(0, null, this);

		initUi(view);
		initListeners();

		//create mReceiver and set it
		mReceiver = new RestAPIResultReceiver(new Handler());
		mReceiver.setReceiver(new RestAPIResultReceiver.Receiver() {

			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				// Any result code other than STATUS_FINISHED only dismisses the progress dialog, shows a
				// server error if one came, and leaves the screen open. On STATUS_FINISHED the returned
				// profile is stored and the fragment is closed.
				if(resultCode == RestAPIService.STATUS_FINISHED){
					// pDialog is not dismissed on this path; onDestroy is where it is closed.
					Profile profile = resultData.getParcelable("request_result");
					setProfile2DB(profile);
					FragmentTransAction.removeFragment(ProfileFragment.this);
				}else{
					pDialog.dismiss();
					// The key matches the one post uses when it wraps a ServerException; an empty
					// error bundle yields null here, so only the dialog is dismissed.
					ServerException se = (ServerException) resultData.getSerializable("ff_extra_server_exception");
					if(se != null) {
						DeveloperUtils.handleServerErrorByCode(getActivity(), se.getCode());
					}
				}
			}
		});


		return view;
	}

	/**
	 * Runs GetProfileRequest synchronously on its own thread using the session token, stores the
	 * result and posts updateUi to the UI thread. Any exception, including a failed request, is
	 * only printed, so the previously stored profile stays on screen.
	 */
	private void updateProfileInBackground() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				GetProfileRequest request = new GetProfileRequest();
				Profile profile;
				try {
					profile = (Profile) request.execute(Util.getSessionToken(getActivity()))
							.getSerializable("request_result");
					setProfile2DB(profile);

					// If the fragment has been detached, getActivity() returns null here; the
					// resulting exception lands in the catch below, and nothing is shown.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateUi(profile);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void updateUi(Profile prof) {
		// Kept, so a country loader that finishes after the server's reply fills in this profile,
		// not the one read from the table before it.
		profile = prof;
		fillData(prof);
	}

	/**
	 * Writes the whole profile as one insert operation, storing the three boolean flags as 1 or 0.
	 * getProfile reads rows by _id descending, so the most recently inserted row is the one shown
	 * next time.
	 */
	private void setProfile2DB(Profile profile) {
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		batch.add(ContentProviderOperation.newInsert(UserProvider.URI)
						  .withValue("serverId", profile.getId())
						  .withValue("firstName", profile.getFirstName())
						  .withValue("lastName", profile.getLastName())
						  .withValue("sign", profile.getSign())
						  .withValue("city", profile.getCity())
						  .withValue("myLink", profile.getMyLink())
						  .withValue("website", profile.getWebsite())
						  .withValue("occupation", profile.getOccupation())
						  .withValue("keywords", profile.getKeywords())
						  .withValue("aboutMe", profile.getAboutMe())
						  .withValue("image", profile.getImage())
						  .withValue("mobile", profile.getMobilePhone())
						  .withValue("number", profile.getNumber())
						  .withValue("email", profile.getEmail())
						  .withValue("state", profile.getState())
						  .withValue("company", profile.getCompany())
						  .withValue("mobile_state", profile.isMakeMobilePhonePublic() ? 1 : 0)
						  .withValue("email_state", profile.isMakeEmailPublic() ? 1 : 0)
						  .withValue("hide_state", profile.isHideInSearch() ? 1 : 0)
						  .withValue("country_id", profile.getCountryId())
						  .build());

		// Called from both the background thread and the receiver; with no activity attached
		// nothing is stored, and a failed batch is only printed.
		try {
			Activity thisActivity = getActivity();
			if(thisActivity != null) {
				thisActivity.getContentResolver().applyBatch("com.norviro.freefly881", batch);
			}
		} catch (RemoteException | OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id argument is ignored; the loader returns every country, sorted by name.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(),
								CountryProvider.URI,
								COUNTRY_PROJECTION, null, null,
								"name asc");
	}

	/**
	 * Swaps the country cursor into the spinner. It then finds the row whose serverId equals the
	 * profile's country id, selects that row's position, and loads that country's states.
	 * Depending on whether there are states, it shows either the free-text field or the state
	 * spinner, applies the stored state, and finally fills every other field from the profile.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		countryAdapter.changeCursor(data);
		ContentResolver resolver = getActivity().getContentResolver();
		String[] projection = new String[] {"_id",
											"name"};
		// With no stored profile yet there is no country to select; the server's reply fills the
		// fields through updateUi.
		Cursor c = profile == null ? null : resolver.query(
				CountryProvider.URI,
				projection,
				"serverId=?",
				new String[] {Integer.toString(profile.getCountryId())},
				null);
		if(c != null && c.getCount() != 0) {
			if(c.moveToFirst()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				// The spinner reports this selection through onItemSelected, which leaves the
				// state list built below in place while isStateChosenByUser is still false.
				countries.setSelection(getCursorPositionById(data, id));
				country.setText(c.getString(c.getColumnIndex("name")));

				// The adapter returns its cursor moved to the selected row, so serverId is read
				// from the newly selected country.
				Cursor cursor = (Cursor) countries.getSelectedItem();
				int countryId = cursor.getInt(cursor.getColumnIndex("serverId"));
				List<String> statesList = getCountryStatesById(countryId);

				// A country with no rows in the state table falls back to the free-text state
				// field.
				if(statesList.size() == 0) {
					state.setVisibility(View.VISIBLE);
					states.setVisibility(View.GONE);
					stateSpinnerArrow.setVisibility(View.GONE);
				} else {
					state.setVisibility(View.GONE);
					states.setVisibility(View.VISIBLE);
					stateSpinnerArrow.setVisibility(View.VISIBLE);
				}

				stateAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_layout, statesList);
				states.setAdapter(stateAdapter);
				stateAdapter.notifyDataSetChanged();
				// Repeats the visibility choice and selects the stored state, or copies it into
				// the text field.
				setUpState(statesList);
			}
		}
		// Runs even when no country matched, so the text fields always reflect the current profile
		// once countries load.
		if(profile != null) fillData(profile);
	}

	/**
	 * Scans the loaded cursor for a row whose column 0 (_id) equals id. If none matches it returns
	 * 0, which selects the first country in name order.
	 */
	private int getCursorPositionById(Cursor cursor, int id) {
		if(cursor.moveToFirst()) {
			while(!cursor.isAfterLast()) {
				if(cursor.getInt(0) == id) {
					return cursor.getPosition();
				}
				cursor.moveToNext();
			}
		}
		return 0;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter no longer reads it after the loader releases it.
		countryAdapter.changeCursor(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile, menu);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Required so onCreateOptionsMenu is called and the submit action appears.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Only the submit action is handled here; the call to super still returns its default for
		// every item.
		if(itemId == R.id.action_submit) {
			submit();
		}
		return super.onOptionsItemSelected(item);
	}

	private void initUi(View mainView) {
		contactImage = (RoundImageLayout) mainView.findViewById(R.id.contactImageIv);
		contactNameTv = (TextView) mainView.findViewById(R.id.contactNameTv);
		status = (EditText) mainView.findViewById(R.id.statusEt);
		fName = (EditText) mainView.findViewById(R.id.fnameEt);
		lName = (EditText) mainView.findViewById(R.id.lnameEt);

		flNameLL = (LinearLayout) mainView.findViewById(R.id.ll_fl_name);
		// Reverses the order of the children of flNameLL. They are collected first, because
		// removeAllViews detaches them, and then added back from last to first; children A,B
		// become B,A.
		if(Util.isChinese()){

			//get views in correct order (front to back)
			ArrayList<View> views = new ArrayList<>();
			int x;
			for(x = 0; x < flNameLL.getChildCount(); x++){
				views.add(flNameLL.getChildAt(x));
			}

			//remove all views from parent
			flNameLL.removeAllViews();

			//now add the views in reverse order (back to front)
			for(x = views.size()-1; x >= 0; x--) {
				flNameLL.addView(views.get(x));
			}
		}

		countries = (Spinner) mainView.findViewById(R.id.countrySpinner);
		country = (TextView) mainView.findViewById(R.id.countryTv);

		states = (Spinner) mainView.findViewById(R.id.stateSpinner);
		stateSpinnerArrow = mainView.findViewById(R.id.stateSpinnerArrow);
		state = (EditText) mainView.findViewById(R.id.stateEt);

		city = (EditText) mainView.findViewById(R.id.cityEt);
		company = (EditText) mainView.findViewById(R.id.etBusinessName);
		myLink = (EditText) mainView.findViewById(R.id.myLinkEt);
		website = (EditText) mainView.findViewById(R.id.webSiteEt);
		occupation = (EditText) mainView.findViewById(R.id.occupationEt);
		keywords = (EditText) mainView.findViewById(R.id.keywordsEt);

		email = (TextView) mainView.findViewById(R.id.emailEt);
		publicEmail = (ToggleButton) mainView.findViewById(R.id.emailPublicTb);

		phone = (TextView) mainView.findViewById(R.id.phoneEt);
		publicPhone = (ToggleButton) mainView.findViewById(R.id.phonePublicTb);

		hideInSearch = (ToggleButton) mainView.findViewById(R.id.hideInSearchTb);
		aboutMe = (EditText) mainView.findViewById(R.id.aboutMeEt);
		// Starts with no cursor; onLoadFinished supplies the countries and onLoaderReset removes
		// them. Each row shows its name column in text1.
		countryAdapter = new SimpleCursorAdapter(
				getActivity(),
				R.layout.spinner_layout,
				null,
				new String[] {"name"},
				new int[] {android.R.id.text1},
				0);
		countries.setAdapter(countryAdapter);
	}

	private ArrayList<Gender> createGendersList() {
		ArrayList<Gender> genders = new ArrayList<>();
		Gender genderItem = new Gender(1, getString(R.string.male));
		genders.add(genderItem);
		genderItem = new Gender(2, getString(R.string.female));
		genders.add(genderItem);
		return genders;
	}

	private void initListeners() {
		contactImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAvatarDialog();
			}
		});

		countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				DeveloperUtils.michaelLog();
				// Skips the first callback, which comes from the selection made when the countries
				// load, so the stored state is not replaced by a fresh list.
				if(isStateChosenByUser) {
					Cursor c = (Cursor) countries.getSelectedItem();
					int countryId = c.getInt(c.getColumnIndex("serverId"));
					List<String> statesList = getCountryStatesById(countryId);
					if(statesList.size() == 0) {
						state.setVisibility(View.VISIBLE);
						states.setVisibility(View.GONE);
						stateSpinnerArrow.setVisibility(View.GONE);
					} else {
						state.setVisibility(View.GONE);
						states.setVisibility(View.VISIBLE);
						stateSpinnerArrow.setVisibility(View.VISIBLE);
					}

					// This local adapter shadows the field, and no state is preselected here, so
					// the spinner starts at its first entry.
					ArrayAdapter stateAdapter = new ArrayAdapter<>(getActivity(),
																   R.layout.spinner_layout,
																   statesList);
					states.setAdapter(stateAdapter);
					stateAdapter.notifyDataSetChanged();
				}
				// Set after every callback, so every later selection rebuilds the state list.
				isStateChosenByUser = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        // Clears the validation error shown by checkDataAndCreateUpdateProfile as soon as the
        // field is non-empty again; the last-name watcher below does the same.
        fName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable editable) {
                if(fName.getText().length() > 0 ) {
                    fName.setError(null);
                }
            }
        });

        lName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable editable) {
                if(lName.getText().length() > 0 ) {
                    lName.setError(null);
                }
            }
        });
	}

	/**
	 * Reads every row of the state table and keeps the names whose country_id equals countryId, in
	 * the order the provider returns them. A country with no states gives an empty list, which
	 * switches the screen to the free-text state field.
	 */
	private List<String> getCountryStatesById(int countryId) {
		List<String> states = new ArrayList<>();
		String[] PROJECTION = {
				"name",
				"country_id"
		};
		Cursor c = getActivity().getContentResolver().query(StateProvider.URI, PROJECTION, null, null, null);
		assert c != null;
		while(c.moveToNext()) {
			String stateName = c.getString(c.getColumnIndex("name"));
			int currentCountryId = c.getInt(c.getColumnIndex("country_id"));
			if(currentCountryId == Integer.valueOf(countryId)) {
				states.add(stateName);
			}
		}
		return states;
	}

	/**
	 * Copies each profile value into its view. The phone is shown with a plus sign prepended, so
	 * "123" becomes "+123" (char plus String concatenates).
	 */
	private void fillData(Profile fillProfile) {
		DeveloperUtils.michaelLog();
		contactNameTv.setText(fillProfile.getNumber());
		status.setText(fillProfile.getSign());
		fName.setText(fillProfile.getFirstName());
		lName.setText(fillProfile.getLastName());
		city.setText(fillProfile.getCity());
		company.setText(fillProfile.getCompany());
		myLink.setText(fillProfile.getMyLink());
		website.setText(fillProfile.getWebsite());
		occupation.setText(fillProfile.getOccupation());
		keywords.setText(fillProfile.getKeywords());
		email.setText(fillProfile.getEmail());
		publicEmail.setChecked(fillProfile.isMakeEmailPublic());
		phone.setText('+' + fillProfile.getMobilePhone());
		publicPhone.setChecked(fillProfile.isMakeMobilePhonePublic());
		hideInSearch.setChecked(fillProfile.isHideInSearch());
		aboutMe.setText(fillProfile.getAboutMe());

		// The avatar is read from the cache file named by the profile number, which is the same
		// file submit writes the current avatar to before posting.
		File extStore = new File(FreeFlyApplication.CACHE_DIR);
		File file = new File(extStore, fillProfile.getNumber());
		Uri imageUri = Uri.fromFile(file);
		contactImage.getImageView().setImageURI(imageUri);
		contactImage.setText(fillProfile.getAvatarName());
		contactImage.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
		// Taken after the image is set, so only a replacement made later by the avatar dialog or
		// crop result counts as a change.
		imageDrawable = contactImage.getDrawable();
	}

	/**
	 * Applies the state stored in profile: into the text field when the country has no states,
	 * otherwise as the spinner selection found by getStatePosition.
	 */
	private void setUpState(List<String> statesList) {
		String stateStr = profile.getState();
		if(statesList.size() == 0) {
			state.setVisibility(View.VISIBLE);
			states.setVisibility(View.GONE);
			stateSpinnerArrow.setVisibility(View.GONE);
			state.setText(profile.getState());
		} else {
			state.setVisibility(View.GONE);
			states.setVisibility(View.VISIBLE);
			stateSpinnerArrow.setVisibility(View.VISIBLE);
			states.setSelection(getStatePosition(stateStr, statesList));
		}

	}

	/**
	 * Returns the index of the first exact, case-sensitive match, or 0 when there is none or
	 * stateStr is null, because equals(null) is false.
	 */
	private int getStatePosition(String stateStr, List<String> statesList) {
		int currentPosition = 0;
		for(int i = 0; i < statesList.size(); i++) {
			if(statesList.get(i).equals(stateStr)) {
				currentPosition = i;
				break;
			}
		}
		return currentPosition;
	}

	/**
	 * Shows an indeterminate dialog with an empty title and message while the input is checked. An
	 * invalid form dismisses it at once, leaving the field errors visible; a valid one keeps it up
	 * until mReceiver gets a result.
	 */
	private void submit() {
		pDialog = ProgressDialog.show(getActivity(), "", "", true);

		updateProfile = checkDataAndCreateUpdateProfile();
		if(updateProfile == null) {
			pDialog.dismiss();
		} else if(isDataChange) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					File newFile = null;
					// The current avatar bitmap is saved under the profile number in the cache
					// directory, so fillData shows it next time. The cast assumes the image view
					// holds a BitmapDrawable.
					if(contactImage != null && contactImage.getDrawable() != null) {
						Bitmap image = ((BitmapDrawable) contactImage.getDrawable()).getBitmap();
						File extStore = new File(FreeFlyApplication.CACHE_DIR);
						newFile = new File(extStore, profile.getNumber());
						try {
							Util.copyBitmapToFile(image, newFile);
						} catch (IOException ioe) {
							DeveloperUtils.michaelLog("Can't write file, try to delete, more - ioe: " + ioe);
							newFile.delete();
						}
					}
					// Runs the blocking network call on this worker thread, not on the UI thread.
					post(FreeFlyApplication.BASE_URL + "/user/update_profile", newFile);
				}
			}).start();

		} else {
			FragmentTransAction.removeFragment(this);
		}
	}

	/**
	 * Checks each field in screen order. An invalid field gets an error message and sets isError;
	 * a valid one is copied into the request and compared with profile to set isDataChange. Limits
	 * are 32 characters for the status; 64 for the names, state, city and company; 100 for
	 * occupation, keywords and about-me; and 256 for the link and website. For example, a
	 * 33-character status sets an error. If any check fails, the partly filled request is
	 * discarded and null is returned.
	 */
	private UpdateProfile checkDataAndCreateUpdateProfile() {
		UpdateProfile pData = new UpdateProfile();
		boolean isError = false;
		// Reset on every call so a previous submit's result does not carry over.
		isDataChange = false;

		String statusStr = status.getText().toString();
		if(statusStr.length() > 32) {
			status.setError(getResources().getString(R.string.error_status_large_length));
			isError = true;
		} else {
			pData.setStatus(statusStr);
			if(!statusStr.equals(profile.getSign())) {
				isDataChange = true;
			}
		}
		String fNameStr = fName.getText().toString();
		if(TextUtils.isEmpty(fNameStr)) {
			fName.setError(getResources().getString(R.string.error_firstname_is_blank));
			isError = true;
		} else if (fNameStr.length() > 64) {
			fName.setError(getResources().getString(R.string.error_firstname_large_length));
			isError = true;
		} else {
			pData.setFirstName(fNameStr);
			fName.setError(null);
			if (!fNameStr.equals(profile.getFirstName())) {
				isDataChange = true;
			}
		}

		String lNameStr = lName.getText().toString();
		if(TextUtils.isEmpty(lNameStr)) {
			lName.setError(getResources().getString(R.string.error_lastname_is_blank));
			isError = true;
		} else if (lNameStr.length() > 64) {
			lName.setError(getResources().getString(R.string.error_lastname_large_length));
			isError = true;
		} else {
			pData.setLastName(lNameStr);
			lName.setError(null);
			if (!isDataChange && !lNameStr.equals(profile.getLastName())) {
				isDataChange = true;
			}
		}

		// With no countries loaded, the adapter has no row to give, which shows a prompt to pick a
		// country and fails the form.
		Cursor c = (Cursor) countryAdapter.getItem(countries.getSelectedItemPosition());
		if(c == null || c.getCount() == 0) {
			Toast.makeText(getActivity(), R.string.select_your_country, Toast.LENGTH_SHORT).show();
			isError = true;
		} else {
			int countryId = c.getInt(COLUMN_SERVER_ID);
			pData.setCountryId(countryId);
			if (!isDataChange && countryId != profile.getCountryId())
				isDataChange = true;
		}

		// The state comes from whichever state view is visible. A spinner value comes from a fixed
		// list and so skips the length check.
		if(states.getVisibility() == View.VISIBLE) {
			String stateStr = states.getSelectedItem().toString();
			pData.setState(stateStr);
			if(!isDataChange && !stateStr.equals(profile.getState())) {
				isDataChange = true;
			}
		} else if(state.getVisibility() == View.VISIBLE) {
			String stateStr = state.getText().toString();
			if(stateStr.length() > 64) {
				state.setError(getResources().getString(R.string.error_state_large_length));
				isError = true;
			} else {
				pData.setState(stateStr);
				state.setError(null);
				if(!isDataChange && !stateStr.equals(profile.getState())) {
					isDataChange = true;
				}
			}
		}

		String cityStr = city.getText().toString();
		if(cityStr.length() > 64) {
			city.setError(getResources().getString(R.string.error_city_large_length));
			isError = true;
		} else {
			pData.setCity(cityStr);
			city.setError(null);
			if (!isDataChange && !cityStr.equals(profile.getCity())) {
				isDataChange = true;
			}
		}

		String companyStr = company.getText().toString();
		if(companyStr.length() > 64) {
			company.setError(getResources().getString(R.string.error_company_large_length));
			isError = true;
		} else {
			pData.setCompany(companyStr);
			company.setError(null);
			if (!isDataChange && !companyStr.equals(profile.getCompany())) {
				isDataChange = true;
			}
		}

		String myLinkStr = myLink.getText().toString();
		if(myLinkStr.length() > 256) {
			myLink.setError(getResources().getString(R.string.error_link_large_length));
			isError = true;
		} else {
			pData.setMyLink(myLinkStr);
			myLink.setError(null);
			if (!isDataChange && !myLinkStr.equals(profile.getMyLink())) {
				isDataChange = true;
			}
		}

		String occupationStr = occupation.getText().toString();
		if(occupationStr.length() > 100) {
			occupation.setError(getResources().getString(R.string.error_occupation_large_length));
			occupation.requestFocus();
			isError = true;
		} else {
			pData.setOccupation(occupationStr);
			isDataChange = true;
			occupation.setError(null);
		}

		String keywordsStr = keywords.getText().toString();
		if(keywordsStr.length() > 100) {
			keywords.setError(getResources().getString(R.string.error_keywords_large_length));
			keywords.requestFocus();
			isError = true;
		} else {
			pData.setKeywords(keywordsStr);
			isDataChange = true;
			keywords.setError(null);
		}

		String websiteStr = website.getText().toString();
		if(websiteStr.length() > 256) {
			website.setError(getResources().getString(R.string.error_website_large_length));
			website.requestFocus();
			isError = true;
		} else {
			pData.setWebsite(websiteStr);
			isDataChange = true;
			website.setError(null);
		}

		boolean isEmailPublic = publicEmail.isChecked();
		pData.setMakeEmailPublic(isEmailPublic);
		if(!isDataChange && isEmailPublic != profile.isMakeEmailPublic()) {
			isDataChange = true;
		}

		boolean isMobilePublic = publicPhone.isChecked();
		pData.setMakeMobilePhonePublic(isMobilePublic);
		if(!isDataChange && isMobilePublic != profile.isMakeMobilePhonePublic()) {
			isDataChange = true;
		}

		boolean isHideInSearch = hideInSearch.isChecked();
		pData.setHideMe(isHideInSearch);
		if(!isDataChange && isHideInSearch != profile.isHideInSearch()) {
			isDataChange = true;
		}

		String aboutMeStr = aboutMe.getText().toString();
		if(aboutMeStr.length() > 100) {
			aboutMe.setError(getResources().getString(R.string.error_about_me_large_length));
			isError = true;
		} else {
			pData.setAboutMe(aboutMeStr);
			aboutMe.setError(null);
			if (!isDataChange && !aboutMeStr.equals(profile.getAboutMe())) {
				isDataChange = true;
			}
		}

		// Identity comparison with the drawable captured in fillData: any avatar replaced after
		// the fields were filled counts as a change.
		if(isError) {
			pData = null;
		} else {
			// a changed avatar also counts as a change
			if(imageDrawable != contactImage.getDrawable()) {
				isDataChange = true;
			}
		}
		return pData;
	}

	/**
	 * Builds a UTF-8 multipart body with the session token as "auth", the request as JSON in
	 * "input", and the avatar file as "image" when there is one. It executes the request
	 * synchronously, then parses the reply into a GsonResultString and raises its first error
	 * through checkForExeptions. The outcome is passed on as described below.
	 */
	private void post(String url, File file) {

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);

		MultipartEntityBuilder build = MultipartEntityBuilder.create();
		Charset chars = Charset.forName("UTF-8");
		build.setCharset(chars);
		// The token stays empty if the fragment was detached before this ran.
		String authString = "";
		Activity thisActivity = getActivity();
		if(thisActivity != null) {
			authString = Util.getSessionToken(thisActivity);
		}
		build.addTextBody("auth", authString);

		Gson gson = new Gson();
		DeveloperUtils.michaelLog(gson.toJson(updateProfile));
		build.addTextBody("input", gson.toJson(updateProfile), ContentType.APPLICATION_JSON);

		if (file != null) {
			build.addBinaryBody("image", file);
		}

		HttpEntity ent = build.build();
		post.setEntity(ent);

		// Stays null on success. A ServerException is stored under the key mReceiver reads; any
		// other exception leaves an empty bundle, so the receiver only dismisses the dialog.
		Bundle error = null;
		try {
			InputStream is = client.execute(post)
					.getEntity()
					.getContent();
			InputStreamReader r = new InputStreamReader(is);

			GsonResultString response = gson.fromJson(r, GsonResultString.class);
			checkForExeptions(response);

			DeveloperUtils.michaelLog("result - " + response.getResult());

		} catch(ServerException se) {
			// Code 6 calls Util.updateSessionToken(false).
			if(se.getCode() == ErrorCode.AUTH_TOKEN_EXPIRED) {
				Util.updateSessionToken(false);
			}
			error = new Bundle();
			error.putSerializable("ff_extra_server_exception", se);
		}
		 catch (Exception e) {
			DeveloperUtils.michaelLog("exception - " + e.getMessage());
			e.printStackTrace();
			error = new Bundle();
		}

		// After a successful upload, a GetProfileRequest is started through RestAPIService. Its
		// result reaches mReceiver, which stores the profile and closes the screen or dismisses
		// the dialog. A failed upload reaches mReceiver as an error on the UI thread, which keeps
		// the screen open with the user's edits.
		thisActivity = getActivity();
		if(thisActivity != null && error != null) {
			final Bundle errorData = error;
			thisActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mReceiver.send(RestAPIService.STATUS_ERROR, errorData);
				}
			});
		} else if(thisActivity != null) {
			// An explicit intent to RestAPIService carrying the receiver and the request under the
			// keys "receiver" and "request"; the service's result comes back through mReceiver.
			Intent intent = new Intent(Intent.ACTION_SYNC, null, thisActivity, RestAPIService.class);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("request", new GetProfileRequest());
			thisActivity.startService(intent);
		}
	}

	/**
	 * Request codes form the avatar flow. 0 is the camera result, which sends the photo file to a
	 * crop activity. 2 is the gallery pick, which sends the picked image to crop. 1 is the crop
	 * result, whose bitmap extra becomes the new avatar.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		DeveloperUtils.michaelLog();
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch(requestCode) {
			case 0:
				if(resultCode == Activity.RESULT_OK) {
					// Looks up activities that handle the crop action for images; with none
					// installed the photo is dropped and a message is shown.
					Intent cropApps = new Intent("com.android.camera.action.CROP");
					cropApps.setType("image/*");

					List<ResolveInfo> list = getActivity().getPackageManager()
							.queryIntentActivities( cropApps,
													0 );
					int size = list.size();

					if ( size == 0 ) {
						Toast.makeText(getActivity(),
									   R.string.can_not_find_image_crop_app,
									   Toast.LENGTH_SHORT).show();
						return;
					} else {
						// The first matching crop activity is started by explicit class name, with
						// the camera file as its data.
						ResolveInfo res = list.get( 0 );

						Intent i = new Intent();
						i.setClassName( res.activityInfo.packageName, res.activityInfo.name );
						Uri uri =  Uri.fromFile(fileFromPhoto);
						i.setData(uri);
						// Asks for a 300 by 300 image returned inline, which case 1 reads from the
						// "data" extra.
						i.putExtra("outputX", 300);
						i.putExtra("outputY", 300);
						i.putExtra("scale", true);
						i.putExtra("return-data", true);

						startActivityForResult(i, 1);
					}



				}
				break;
			case 1:
				if(resultCode == Activity.RESULT_OK) {
					Bundle extras = imageReturnedIntent.getExtras();
					if(extras != null) {
						// The cropped bitmap replaces the avatar, which makes
						// checkDataAndCreateUpdateProfile treat the avatar as changed.
						Bitmap photo = extras.getParcelable("data");
						contactImage.getImageView().setImageBitmap(photo);
						contactImage.updateAvatar();
					}
				}
				break;
			case 2:
				// Only a non-null result intent is needed; its data URI is cropped to a square 300
				// by 300 image and returned to case 1.
				if(imageReturnedIntent != null) {
					Intent cropIntent = new Intent("com.android.camera.action.CROP");
					cropIntent.setDataAndType(imageReturnedIntent.getData(), "image/*");
					cropIntent.putExtra("crop", "true");
					cropIntent.putExtra("aspectX", 1); //TODO: set in const
					cropIntent.putExtra("aspectY", 1);
					cropIntent.putExtra("outputX", 300);
					cropIntent.putExtra("outputY", 300);
					cropIntent.putExtra("return-data", true);
					startActivityForResult(cropIntent, 1);
				}
				break;
		}
	}

	/**
	 * Offers three avatar sources. Taking a photo and choosing from the gallery go through
	 * onActivityResult with request codes 0 and 2; resetting to default sets the stub image
	 * directly.
	 */
	private void showAvatarDialog() {
		AvatarDialog dialog = new AvatarDialog(getActivity());
		dialog.setTitle(getResources().getString(R.string.change_photo_dialog_title));
		dialog.setOnPhotoSrcChooseListener(new AvatarDialog.OnPhotoSrcChooseListener() {
			@Override
			public void onPhotoSrcChoose(AvatarDialog.PhotoSrc photoSrc) {
				switch(photoSrc) {
					case TAKE_PHOTO:
						Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// A new file name per call, made unique by the millisecond clock, in
						// external storage; the camera writes the full photo there.
						fileFromPhoto = new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" +
								String.valueOf(System.currentTimeMillis()) + ".jpg");
						takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileFromPhoto));
						takePicture.putExtra("outputX", 300);
						takePicture.putExtra("outputY", 300);
						takePicture.putExtra("scale", true);
						takePicture.putExtra("return-data", true);
						startActivityForResult(takePicture, 0);
						break;
					case CHOOSE_FROM_GALLERY:
						Intent pickPhoto = new Intent(Intent.ACTION_PICK,
													  MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						pickPhoto.setType("image/*");
						pickPhoto.putExtra("return-data", true);
						startActivityForResult(pickPhoto, 2);
						break;
					case RESET_TO_DEFAULT:
						// Replaces the avatar with the bundled stub image; because this is a new
						// drawable, submitting afterwards uploads it.
						Bitmap photo = BitmapFactory.decodeResource(getResources(),
											R.drawable.contact_image_stub);
						contactImage.getImageView().setImageBitmap(photo);
						contactImage.updateAvatar();
						break;
				}
			}
		});
		dialog.show();
	}

	/**
	 * Returns the row with the highest _id, which is the last profile inserted by setProfile2DB.
	 * It returns null when the query gives no cursor or no rows.
	 */
	private Profile getProfile() {
		Cursor cursor = getActivity().getContentResolver().query(UserProvider.URI,
																 Profile.PROFILE_PROJECTION, null,
																 null,
																 "_id DESC");
		DeveloperUtils.michaelLog("cursor - " + cursor + " cursor.count - " + (cursor != null ?
				cursor.getCount() : null));
		if(cursor != null && cursor.getCount() != 0) {
			if(cursor.moveToFirst()) {
				return new Profile(cursor);
			}
		}
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the submit dialog if one was ever shown, including the one left open when
		// mReceiver closes the fragment after a successful save.
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	/**
	 * Null errors mean success and it returns normally; otherwise only the first error's code and
	 * message are thrown.
	 */
	protected void checkForExeptions(GsonResult result) throws ServerException {
		final GsonResult.MyError[] errors = result.getErrors();
		if(errors != null){
			throw new ServerException(errors[0].toString(), errors[0].getCode(), errors[0].getMessage());
		}
	}
}
