/*
 * Collects and checks sign-up personal details, then sends them for server-side validation and
 * opens the next sign-up screen. onCreate reads the registration type and, for type 3, a prefilled
 * PersonalData from the intent, then initUi shows or hides field groups by that type. A country
 * loader fills the country spinner, and each country choice updates the phone code, the derived
 * number field and restarts a states loader. On submit, inputAndCheckData copies valid values into
 * the shared pData, sendRegisterValidateRequest freezes orientation and starts RestAPIService, and
 * onReceiveResult restores orientation and passes pData to ChooseFfNumberActivity or
 * AdditionalBusinessActivity.
 */
package com.norviro.freefly881.lib.ui.activity.signup;

import android.app.LoaderManager.LoaderCallbacks;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.gson.requests.SocialNetwork;
import com.norviro.freefly881.lib.data.model.PersonalData;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.auth.RegisterValidateRequest;
import com.norviro.freefly881.lib.sqlite.CountryProvider;
import com.norviro.freefly881.lib.sqlite.StateProvider;
import com.norviro.freefly881.lib.ui.activity.BaseActivity;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;

import java.util.regex.Pattern;

public class PersonalDataActivity extends BaseActivity implements LoaderCallbacks<Cursor>, RestAPIResultReceiver.Receiver, View.OnClickListener {

	private EditText fName;
	private EditText lName;
	private Spinner countries;
	private EditText state;
	private EditText city;
	private EditText businessName;
	private EditText email;
	private EditText confirmEmail;
	private EditText phone;
	private EditText password;
	private EditText passwordConfirm;
	private CheckBox termsAndConditionsCheckBox;
	/**
	 * Accumulates validated form values; it is non-null once onCreate finishes and is the object
	 * handed to the request and to the next activity.
	 */
	private PersonalData pData;
	private Button submitButton;
	/**
	 * Read from the "ff_register_type" extra: 1 shows the business group, 2 and 3 show the name
	 * group, 3 also hides the password block; it stays 0 when the extra is missing, and initUi
	 * then changes no group visibility.
	 */
	private int registrationType;
	private CheckBox over13Chb;
	private TextView privacyPolicyTv;
	private TextView termsOfServiceTv;
	private ProgressDialog progress;
	private RestAPIResultReceiver mReceiver;
	private TextView countryPhoneCode;
	/**
	 * Shows a derived number built from the literal "881", the country phone code digits and the
	 * typed phone.
	 */
	private EditText ffNumber;
	/**
	 * Column order matters: getCursorPositionById compares column 0 as the id, and the placeholder
	 * MatrixCursor reuses this array so both halves of the MergeCursor share one schema.
	 */
	private static final String[] COUNTRY_PROJECTION = new String[] {
		"_id",
		"name",
		"code",
		"phoneCode",
		"serverId"
    };

	private Spinner states;
	private SimpleCursorAdapter statesAdapter;
	/**
	 * Set to false only for type 3; when false, inputAndCheckData skips all password checks.
	 */
	private boolean isPasswordVisible = true;
	/**
	 * Holds the orientation requested before sendRegisterValidateRequest freezes it, so
	 * onReceiveResult can restore it on finish or error.
	 */
	private int defScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private EditText countriesET;
	private EditText stateErrorET;
	private View stateSpinnerArrow;
	private View divBusinessName;
	private LinearLayout llBusinessName;
	private View divYourFF;
	private LinearLayout llYourFF;
	private LinearLayout llFirstLastName;
	private View divFirstLastName;
	private SimpleCursorAdapter countryAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_personal_data);
		Bundle extras = getIntent().getExtras();
	    if (extras != null && extras.containsKey("ff_register_type")) {
	        registrationType = extras.getInt("ff_register_type");
	        if (registrationType == 3) {
	        	pData = extras.getParcelable("ff_social_personal_data");
        	}
    	}

        // initUi must run after registrationType is read because its switch depends on it, and
        // initListeners must follow initUi because it attaches to the views found there.
        initUi();
		initListeners();

		// Any flow other than type 3, or a missing parcel, starts from an empty PersonalData so
		// later calls can write to it without null checks.
		if (pData == null) {
			pData = new PersonalData();
		}
		// Loader id 0 is the country list; the states loader uses id 3 so the two never replace
		// each other.
		getLoaderManager().initLoader(0, null, this);
        // Runs after the listeners exist, so setting the phone text here fires the phone watcher
        // before ffNumber is overwritten below.
        fillDataFromPersonalData();
	}

	private void initUi() {

		fName = (EditText) findViewById(R.id.fnameEt);
		lName = (EditText) findViewById(R.id.lnameEt);
		countries = (Spinner) findViewById(R.id.countrySpinner);
		countriesET = (EditText) findViewById(R.id.countryET);
		states = (Spinner) findViewById(R.id.stateSpinner);
		stateSpinnerArrow =  findViewById(R.id.stateSpinnerArrow);
		state = (EditText) findViewById(R.id.stateEt);
		stateErrorET = (EditText) findViewById(R.id.stateErrorET);
		city = (EditText) findViewById(R.id.cityEt);
		businessName = (EditText) findViewById(R.id.etBusinessName);
		email = (EditText) findViewById(R.id.emailEt);
		confirmEmail = (EditText) findViewById(R.id.confirm_emailEt);
		phone = (EditText) findViewById(R.id.phoneEt);
		password = (EditText) findViewById(R.id.passwordEt);
		password.setTypeface(Typeface.DEFAULT);
		// Masking is applied in code so both password fields hide their characters whatever the
		// layout sets.
		password.setTransformationMethod(new PasswordTransformationMethod());
		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A typed newline is stripped and focus moves to the confirm field, e.g. "abc\n"
				// becomes "abc"; the setText call re-enters this watcher, but with no newline left
				// it stops there.
				if(s.toString().endsWith("\n")) {
					password.setText(s.toString().replace("\n", ""));
					passwordConfirm.requestFocus();
				}
			}
		});
		passwordConfirm = (EditText) findViewById(R.id.confirmPasswordEt);
		passwordConfirm.setTypeface(Typeface.DEFAULT);
		passwordConfirm.setTransformationMethod(new PasswordTransformationMethod());
		countryPhoneCode = (TextView) findViewById(R.id.countryPhoneCode);
		ffNumber = (EditText) findViewById(R.id.numberTv);

		llFirstLastName = (LinearLayout) findViewById(R.id.llFirstLastName);
		divFirstLastName = findViewById(R.id.divFirstLastName);

		llBusinessName = (LinearLayout) findViewById(R.id.llBusinessName);
		llYourFF = (LinearLayout) findViewById(R.id.llYourFF);
		divBusinessName = findViewById(R.id.divBusinessName);
		divYourFF = findViewById(R.id.divYourFF);

		termsAndConditionsCheckBox = (CheckBox) findViewById(R.id.termsAndConditionsCheckBox);
		over13Chb = (CheckBox) findViewById(R.id.over13Chb);
		submitButton = (Button) findViewById(R.id.submitButton);
		termsOfServiceTv = (TextView) findViewById(R.id.termsOfServiceTv);
		privacyPolicyTv = (TextView) findViewById(R.id.privacyPolicyTv);
		// Underlined so the two texts read as links; onClick opens their URLs.
		termsOfServiceTv.setPaintFlags(termsOfServiceTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		privacyPolicyTv.setPaintFlags(privacyPolicyTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		// Both adapters start with no cursor: the country cursor arrives in onLoadFinished and the
		// states cursor in getCountryStatesById, each binding the "name" column to text1.
		countryAdapter = new SimpleCursorAdapter(this, // context
				R.layout.spinner_layout, // layout
				null, // cursor
				new String[] { "name" }, // from columns
				new int[] { android.R.id.text1 }, // view ID
				0); // flags

		statesAdapter = new SimpleCursorAdapter(this, // context
				R.layout.spinner_layout, // layout
				null, // cursor
				new String[] { "name" }, // from columns
				new int[] { android.R.id.text1 }, // view ID
				0); // flags

		countries.setAdapter(countryAdapter);
		states.setAdapter(statesAdapter);

		switch (registrationType) {
			case 1:
				showBusiness();
				hideIndividual();
				((TextView)findViewById(R.id.emailTV)).setText(R.string.personal_data_email);
				((TextView)findViewById(R.id.mobilePhoneTv)).setText(R.string.mobile_phone_signup);
				break;
			case 2:
				showIndividual();
				hideBusiness();
				((TextView)findViewById(R.id.emailTV)).setText(R.string.email_individual_flow_personal_data);
				((TextView)findViewById(R.id.mobilePhoneTv)).setText(R.string.phone_number_individual_flow_personal_data);
				break;
			case 3:
				showIndividual();
				hideBusiness();
				hidePassFields();
				((TextView)findViewById(R.id.emailTV)).setText(R.string.email_individual_flow_personal_data);
				((TextView)findViewById(R.id.mobilePhoneTv)).setText(R.string.phone_number_individual_flow_personal_data);
				break;
			default:
				break;
		}
	}

	private void showIndividual() {
		llFirstLastName.setVisibility(View.VISIBLE);
		divFirstLastName.setVisibility(View.VISIBLE);
	}

	private void hideIndividual() {
		llFirstLastName.setVisibility(View.GONE);
		divFirstLastName.setVisibility(View.GONE);
	}

	private void showBusiness() {
		llBusinessName.setVisibility(View.VISIBLE);
		divBusinessName.setVisibility(View.VISIBLE);
		llYourFF.setVisibility(View.VISIBLE);
		divYourFF.setVisibility(View.VISIBLE);
	}

	private void hideBusiness() {
		llBusinessName.setVisibility(View.GONE);
		divBusinessName.setVisibility(View.GONE);

		llYourFF.setVisibility(View.GONE);
		divYourFF.setVisibility(View.GONE);
	}

	private void hidePassFields() {
		// Only case 3 calls this, and the guard keeps the password fields active for any other
		// type.
		if (registrationType == 3) {
			isPasswordVisible = false;
			findViewById(R.id.unsocial_block).setVisibility(View.GONE);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Countries are sorted by name in ascending order, so the placeholder row added later is
		// the only row not in that order.
		return new CursorLoader(this, CountryProvider.URI, COUNTRY_PROJECTION, null, null,
				CountryProvider.Columns.NAME +" asc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Prepend a placeholder "select" row to the loaded countries
        MatrixCursor extras = new MatrixCursor(COUNTRY_PROJECTION);
        // The placeholder row has _id and serverId -1 and empty codes; inputAndCheckData rejects
        // serverId -1, so position 0 means no country chosen yet.
        extras.addRow(new String[] { "-1", getString(R.string.select), "", "", "-1" });
        Cursor[] cursors = { extras, data };
        Cursor extendedCursor = new MergeCursor(cursors);
	    // changeCursor closes the previously held cursor while swapping in the merged one.
	    countryAdapter.changeCursor(extendedCursor);
	    if(pData != null) {
    	    int countryId = pData.getCountryId();
    	    // The saved country is restored only when pData carries a social network, that is when
    	    // it came prefilled from the intent.
    	    if(pData.getSocialNetwork() != null) {
        	    countries.setSelection(getCursorPositionById(extendedCursor, countryId));
    	    }
	    }
	}

	/**
	 * Scans rows from the first, comparing column 0 with id and returning the first match's
	 * position; on no match or an empty cursor it returns 0, the placeholder row. Example: id -1
	 * matches the placeholder and gives 0.
	 */
	private int getCursorPositionById(Cursor cursor, int id) {
		int result = 0;
	    if (cursor.moveToFirst()) {
	        while (!cursor.isAfterLast()) {
	            if (cursor.getInt(0) == id) {
	    		    return cursor.getPosition();
	            }
	            cursor.moveToNext();
	        }
	    }
	    return result;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the country cursor when the loader resets so the adapter no longer refers to it.
		countryAdapter.changeCursor(null);
	}

	private void initListeners() {
		termsAndConditionsCheckBox.setOnClickListener(this);
		over13Chb.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		termsOfServiceTv.setOnClickListener(this);
		privacyPolicyTv.setOnClickListener(this);
		phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String phone = s.toString();
				// An empty phone clears the derived number instead of leaving a bare prefix.
				if(TextUtils.isEmpty(phone)) {
					ffNumber.setText("");
				} else {
					// Example: code "+12" and phone "345" give "881" + "12" + "345" = "88112345".
					ffNumber.setText("881" + countryPhoneCode.getText().toString().replaceAll("\\+", "") + phone);
				}
			}
		});
		countries.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Clears the error that validation puts on the country field once any row is
				// chosen.
				countriesET.setError(null);
				// The selected item is the adapter's cursor moved to the chosen row; for the
				// placeholder, phoneCode is empty so the label shows only "+" and the states query
				// runs with "-1".
				Cursor c = (Cursor)countries.getSelectedItem();
				String countryPhoneCodeStr = c.getString(c.getColumnIndex("phoneCode"));
				countryPhoneCode.setText("+" + countryPhoneCodeStr);
				ffNumber.setText("881" + countryPhoneCode.getText().toString().replaceAll("\\+", "") + phone.getText().toString());
				String countryId = c.getString(c.getColumnIndex("serverId"));
				// Each country change restarts the states loader, replacing the states list for
				// the previous country.
				getCountryStatesById(countryId);
			}



			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		states.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				Log.d("PersonalData", "onItemSelected " + position);
				// A real selection after the spinner was hidden swaps back from the free-text
				// state field to the spinner and its arrow.
				if(states.getVisibility() == View.GONE) {
					state.setVisibility(View.GONE);
					states.setVisibility(View.VISIBLE);
					stateSpinnerArrow.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.d("PersonalData", "onNothingSelected");
				// When the states spinner loses its selection, as with an empty states cursor, the
				// free-text state field is shown in its place.
				state.setVisibility(View.VISIBLE);
				states.setVisibility(View.GONE);
				stateSpinnerArrow.setVisibility(View.GONE);
			}
		});

		fName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Clears the blank-name error as soon as the field has any text.
				if(fName.getText().length() > 0) {
					fName.setError(null);
				}
			}
		});

		lName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				if(lName.getText().length() > 0) {
					lName.setError(null);
				}
			}
		});
	}

	/**
	 * Builds new callbacks per call that capture countryId; restartLoader on id 3 drops the
	 * previous query, so only the latest country's states reach the adapter.
	 */
	private void getCountryStatesById(final String countryId) {
		LoaderCallbacks<Cursor> statesLoader = new LoaderCallbacks<Cursor>() {
	
			String[] PROJECTION = new String[] {
				"_id",
				"name",
				"country_id"
		    };
			
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				// States are filtered by the country's server id passed as a bound argument, and
				// no sort order is requested.
				String selection = StateProvider.Columns.COUNTRY_ID + " = ?";
				String[] selectionArgs = {
						countryId
				};
				return new CursorLoader(PersonalDataActivity.this, StateProvider.URI, PROJECTION, selection,
						selectionArgs, null);
			}
	
			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				// A null or empty result goes to the adapter without a placeholder row, which
				// leaves the spinner empty and leads to the free-text state field.
				if(data == null || data.getCount() == 0) {
					statesAdapter.changeCursor(data);
				} else {
		            MatrixCursor extras = new MatrixCursor(PROJECTION);
	                // The placeholder's _id -1 is the selected item id that inputAndCheckData
	                // treats as no region chosen.
	                extras.addRow(new String[] { "-1", getString(R.string.select), "-1" });
	                Cursor[] cursors = { extras, data };
	                Cursor extendedCursor = new MergeCursor(cursors);
				    statesAdapter.changeCursor(extendedCursor);
				}
				// Always resets the selection to position 0, the placeholder when states exist, so
				// a region from the previous country never stays selected.
				states.setSelection(0, true);
			}
	
			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
			}
		};
		getLoaderManager().restartLoader(3, null, statesLoader);
	}

	private void fillDataFromPersonalData() {
		if (pData != null) {
			String firstName = pData.getFirstName();
			// Only non-empty values are copied, so fields left blank in pData keep their current
			// text.
			if (firstName != null && !TextUtils.isEmpty(firstName)) {
				fName.setText(firstName);
			}
			String lastName = pData.getLastName();
			if (lastName != null && !TextUtils.isEmpty(lastName)) {
				lName.setText(lastName);
			}
			int countryId = pData.getCountryId();
			countries.setSelection(countryId);
			String state = pData.getState();
			if (state != null && !TextUtils.isEmpty(state)) {
				this.state.setText(state);
			}
			String city = pData.getCity();
			if (city != null && !TextUtils.isEmpty(city)) {
				this.city.setText(city);
			}
			String company = pData.getCompany();
			if (company != null && !TextUtils.isEmpty(company)) {
				businessName.setText(company);
			}
			String eMail = pData.getEmail();
			if (eMail != null && !TextUtils.isEmpty(eMail)) {
				email.setText(eMail);
			}
			String mobilePhone = pData.getMobilePhone();
			if (mobilePhone != null && !TextUtils.isEmpty(mobilePhone)) {
				phone.setText(mobilePhone);
				// Overwrites the watcher's result with "881" plus the stored phone, leaving out
				// the country code shown in the label.
				ffNumber.setText("881" + mobilePhone);
			}
		}
	}

	private void submit() {
		// The request is sent only when every check passes; on failure the field errors and toasts
		// are the only feedback.
		if (inputAndCheckData()) {
			sendRegisterValidateRequest();
		}
	}

	private void sendRegisterValidateRequest() {
		// The receiver's Handler is created on the thread running this method, so results are
		// delivered to onReceiveResult there.
		mReceiver = new RestAPIResultReceiver(new Handler());
		mReceiver.setReceiver(this);
	    Intent intent = new Intent(Intent.ACTION_SYNC, null, this, RestAPIService.class);
	    intent.putExtra("receiver", mReceiver);
	    intent.putExtra("request", new RegisterValidateRequest(pData, registrationType, Util.getDeviceId(this)));
	    // Orientation is saved and then frozen while the request runs; onReceiveResult restores it
	    // on finish or error.
	    defScreenOrientation = getRequestedOrientation();
	    Util.freezeScreenOrientation(PersonalDataActivity.this);
	    startService(intent);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
		// RUNNING opens a progress dialog that FINISHED and ERROR dismiss; they assume RUNNING
		// came first and set progress.
		case RestAPIService.STATUS_RUNNING:
			progress = ProgressDialog.show(this, "","", true);
			break;
		case RestAPIService.STATUS_FINISHED:
			progress.dismiss();
			// Every type other than 1 continues to ChooseFfNumberActivity with pData and the type;
			// type 3 also passes the social network type and token when present.
			if (registrationType != 1) {
				Intent intent = new Intent(this, ChooseFfNumberActivity.class);
				intent.putExtra("ff_personal_data", pData);
				intent.putExtra("ff_register_type", registrationType);
				if (registrationType == 3) {
					SocialNetwork sn = pData.getSocialNetwork();
					if (sn != null) {
						intent.putExtra("ff_social_network_id", sn.getType());
						intent.putExtra("ff_social_token", sn.getAccess_token());
					}
				}
			    setRequestedOrientation(defScreenOrientation);
				startActivity(intent);
			} else if(registrationType == 1) {
				Intent intent = new Intent(this, AdditionalBusinessActivity.class);
				// The business flow stores the derived number shown in ffNumber into pData before
				// handing it on.
				pData.setNumber(ffNumber.getText().toString());
				intent.putExtra("ff_personal_data", pData);
			    setRequestedOrientation(defScreenOrientation);
				startActivity(intent);
			}
			break;
		case RestAPIService.STATUS_ERROR:
			progress.dismiss();
			// On error the server code is passed to DeveloperUtils and the user stays on this
			// screen with orientation restored.
			ServerException se = (ServerException) resultData.getSerializable("ff_extra_server_exception");
			if (se != null) {
				DeveloperUtils.handleServerErrorByCode(this, se.getCode());
			}
		    setRequestedOrientation(defScreenOrientation);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs every check without returning early, so all errors show at once; each failing check
	 * requests focus, so the last failing field in this order keeps focus. Valid values are
	 * written to pData even when other checks fail, and the result is true only if nothing failed.
	 */
	private boolean inputAndCheckData() {
		boolean isError = false;
		if(isPasswordVisible) {
			String passwordStr = password.getText().toString();
			String confirmPasswordStr = passwordConfirm.getText().toString();
			// A mismatch or an empty password puts the error on the confirm field; length is
			// checked separately below.
			if(!TextUtils.isEmpty(passwordStr)  && TextUtils.equals(passwordStr, confirmPasswordStr)) {
				pData.setPassword(passwordStr);
				passwordConfirm.setError(null);
			} else {
				passwordConfirm.setError(getResources().getString(R.string.error_password_not_equal));
				passwordConfirm.requestFocus();
				isError = true;
			}
			// ============== Password value validation ===============
			if(passwordStr.length() < 8) {
				password.setError(getResources().getString(R.string.pass_criteria));
				password.requestFocus();
				isError = true;
			} else if (passwordStr.length() > 20) {
				password.setError(getResources().getString(R.string.pass_criteria));
				password.requestFocus();
				isError = true;
			} else {
				password.setError(null);
			}

		}
		// The phone is checked with the country code digits prepended, e.g. code "+12" and phone
		// "345" give "12345", length 5; this combined string is what pData stores.
		String phoneStr = countryPhoneCode.getText().toString().replaceAll("\\+", "") + phone.getText().toString();
		int minPhoneLength = getResources().getInteger(R.integer.phone_number_min_length);
		// ============== Phone value validation ===============
		if(TextUtils.isEmpty(phoneStr)) {
			phone.setError(getResources().getString(R.string.error_phone_is_blank));
			phone.requestFocus();
			isError = true;
		} else if (phoneStr.length() > 15) {
			phone.setError(getResources().getString(R.string.error_phone_large_length));
			phone.requestFocus();
			isError = true;
		} else if (phoneStr.length() < minPhoneLength) {
			phone.setError(String.format(getResources().getString(R.string.error_phone_small_length), minPhoneLength));
			phone.requestFocus();
			isError = true;
		} else if (!Pattern.matches("[0-9]+", phoneStr) && !TextUtils.isEmpty(phoneStr)) {
			phone.setError(getResources().getString(R.string.error_phone_only_numbers));
			phone.requestFocus();
			isError = true;
		} else {
			pData.setMobilePhone(phoneStr);
			phone.setError(null);
		}

		String emailStr = email.getText().toString();
		String confirmEmailStr = confirmEmail.getText().toString();
		// The mismatch error goes on the confirm field, while format and length errors go on the
		// email field below.
		if(!TextUtils.isEmpty(emailStr)  && TextUtils.equals(emailStr, confirmEmailStr)) {
			pData.setEmail(emailStr);
			confirmEmail.setError(null);
		} else {
			confirmEmail.setError(getResources().getString(R.string.error_email_not_equal));
			confirmEmail.requestFocus();
			isError = true;
		}
		// ============== E-mail value validation ===============
		if(TextUtils.isEmpty(emailStr)) {
			email.setError(getResources().getString(R.string.error_email_is_blank));
			email.requestFocus();
			isError = true;
		} else if (emailStr.length() > 256) {
			email.setError(getResources().getString(R.string.error_email_large_length));
			email.requestFocus();
			isError = true;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
			email.setError(getResources().getString(R.string.error_email_not_valid));
			email.requestFocus();
			isError = true;
		} else {
			email.setError(null);
		}

		// Company is checked only when the business group is visible, which initUi does for type
		// 1.
		if (llBusinessName.getVisibility() == View.VISIBLE) {
			String companyStr = businessName.getText().toString();
			// ============== Company value validation ===============
			if(TextUtils.isEmpty(companyStr)) {
				businessName.setError(getResources().getString(R.string.error_bysiness_name_is_blank));
				businessName.requestFocus();
				isError = true;
			} else if (companyStr.length() > 64) {
				businessName.setError(getResources().getString(R.string.error_company_large_length));
				businessName.requestFocus();
				isError = true;
			} else {
				pData.setCompany(companyStr);
				businessName.setError(null);
			}
		}

		String cityStr = city.getText().toString();
		// ============== City value validation ===============
		 if (cityStr.length() > 64) {
			city.setError(getResources().getString(R.string.error_city_large_length));
			city.requestFocus();
			isError = true;
		} else {
			pData.setCity(cityStr);
			city.setError(null);
		}

		// With the spinner shown, the placeholder id -1 fails; if there is no selected item at
		// all, no check runs and the state is left unchanged.
		if(states.getVisibility() == View.VISIBLE ) {
			Cursor statesCursor = (Cursor) states.getSelectedItem();
			if(statesCursor != null) {
				if(states.getSelectedItemId() == -1) {
					stateErrorET.setError(getString(R.string.select_your_region));
					stateErrorET.requestFocus();
					isError = true;
				} else {
					// ============== State value validation ===============
					pData.setState(statesCursor.getString(statesCursor.getColumnIndex("name")));
					stateErrorET.setError(null);
				}
			}
		} else if (state.getVisibility() == View.VISIBLE) {
			// The free-text state is optional like city, limited to 64 characters.
			String stateStr = state.getText().toString();
			// ============== State value validation ===============
			if (stateStr.length() > 64) {
				state.setError(getResources().getString(R.string.error_state_large_length));
				state.requestFocus();
				isError = true;
			} else {
				pData.setState(stateStr);
				state.setError(null);
			}
		}

		Cursor c = (Cursor) countries.getSelectedItem();
		// A null selection means the country list has not loaded, so a toast replaces the field
		// error.
		if (c != null) {
			int countryServerId = c.getInt(c.getColumnIndex("serverId"));
			// The placeholder row's serverId -1 marks no country chosen.
			if(countryServerId != -1) {			
				pData.setCountryId(countryServerId);				
			} else {
				countriesET.setError(getString(R.string.select_your_country));
				countriesET.requestFocus();
				isError = true;
			}
		} else {
			Toast.makeText(this, R.string.select_your_country, Toast.LENGTH_SHORT).show();
			isError = true;
		}

		// Names are checked only when the name group is visible, which initUi does for types 2 and
		// 3.
		if (llFirstLastName.getVisibility() == View.VISIBLE ) {
			String lNameStr = lName.getText().toString();
			// ============== Lastname value validation ===============
			 if(TextUtils.isEmpty(lNameStr)) {
				lName.setError(getResources().getString(R.string.error_lastname_is_blank));
				lName.requestFocus();
				isError = true;
			} else if (lNameStr.length() > 64) {
				lName.setError(getResources().getString(R.string.error_lastname_large_length));
				lName.requestFocus();
				isError = true;
			} else {
				pData.setLastName(lNameStr);
				lName.setError(null);
			}
		}

		if (llFirstLastName.getVisibility() == View.VISIBLE ) {
			String fNameStr = fName.getText().toString();

			// ============== Firstname value validation ===============
			if(TextUtils.isEmpty(fNameStr)) {
				fName.setError(getResources().getString(R.string.error_firstname_is_blank));
				fName.requestFocus();
				isError = true;
			} else if (fNameStr.length() > 64) {
				fName.setError(getResources().getString(R.string.error_firstname_large_length));
				fName.requestFocus();
				isError = true;
			} else {
				pData.setFirstName(fNameStr);
				fName.setError(null);
			}
		}

		// ============== Check terms and conditions ===============
		if(!termsAndConditionsCheckBox.isChecked()) {
			isError = true;
			Toast.makeText(this, getString(R.string.please_confirm_with_terms), Toast.LENGTH_SHORT).show();
		} else if(!over13Chb.isChecked()){
			isError = true;
			Toast.makeText(this, getString(R.string.error_age), Toast.LENGTH_SHORT).show();
		}
		// Both public flags are set to 1 on every call, whether or not validation passed.
		pData.setMakeEmailPublic(1);
		pData.setMakeMobilePhonePublic(1);

		return !isError;
	}

	@Override
	public void onClick(View v) {
		// The two checkboxes also use this listener but match no branch; their state is read only
		// during validation.
		int viewId = v.getId();
		if (viewId == R.id.termsOfServiceTv) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_of_service_link)));
            startActivity(intent);
		} else if (viewId == R.id.privacyPolicyTv) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_link)));
            startActivity(intent);
		} else if (viewId == R.id.submitButton) {
			submit();
		}
	}
}
