/*
 * A phone-style dial pad screen: digit keys insert their label at the cursor of an editable number
 * field and may play a DTMF tone, while a watcher on that field looks up a saved contact name and
 * shows a country flag for numbers starting with 881. The call button dials the typed digits
 * through the application's SIP service, or refills an empty field with the last number from the
 * call history. The voicemail and add-contact buttons each start a RestAPIService request that
 * shares one result receiver. While a request runs, the screen orientation is frozen, and
 * onReceiveResult restores it when the request finishes or fails.
 */
package com.norviro.freefly881.lib.ui.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.gson.results.Contact;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.contacts.AddContactsRequest;
import com.norviro.freefly881.lib.net.requests.contacts.SearchContactRequest;
import com.norviro.freefly881.lib.services.DownloadContactInfoService;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails.ScheduleVoicemailActivity;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.GeneralSettingsUtil;
import com.norviro.freefly881.lib.utils.PhoneNumberParser;
import com.norviro.freefly881.lib.utils.SyncUtil;
import com.norviro.freefly881.lib.utils.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The fragment is its own click listener for the twelve keypad views and its own REST result
 * receiver, so one onReceiveResult handles both the search and the add-contact requests.
 */
public class DialpadFragment extends Fragment implements View.OnClickListener, RestAPIResultReceiver.Receiver {

	private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
	/**
	 * Tone volume passed to ToneGenerator, which accepts a range of 0 to 100.
	 */
	private static final int TONE_RELATIVE_VOLUME = 80;
	/**
	 * Each key press plays a tone of this fixed length rather than holding it until release.
	 */
	private static final int TONE_LENGTH_MS = 150;

	private PhoneNumberParser parser = PhoneNumberParser.getInstance();
	private ImageButton deleteBtn;
	private ImageButton callBtn;
	private TextView contactName;
	private Button addContact;
	private Button vMButton;
	private ImageView flag;
	private EditText numberMonitor;
	private TextView dialpad1, dialpad2, dialpad3, dialpad4, dialpad5,
			dialpad6, dialpad7, dialpad8, dialpad9, dialpad0, dialpadstar,
			dialpadhash;
	private AudioManager audioManager;
	private ToneGenerator mToneGenerator;
	/**
	 * Guards mToneGenerator, which onResume creates and playTone reads.
	 */
	private final Object mToneGeneratorLock = new Object();
	/**
	 * Refreshed from general settings in each onResume, so a settings change takes effect when the
	 * screen returns.
	 */
	private boolean isDialPadTonesOn = false;
	/**
	 * Kept after the voicemail click so onReceiveResult can compare it with the number the server
	 * returns.
	 */
	private String enteredNumber;// number checked before scheduling a voice mail
	private AssetManager assetManager;

	private RestAPIResultReceiver mReceiver;
	private ProgressDialog dialog;
	/**
	 * Requested orientation saved before a request freezes the screen, and restored when the
	 * request ends; -1 until the first request.
	 */
	private int defScreenOrientation = -1;

	
	/**
	 * Returns a new instance of this fragment.
	 */
	public static DialpadFragment newInstance() {
		DialpadFragment fragment = new DialpadFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only inflates and binds views here; the audio manager is fetched later in onActivityCreated,
	 * so playTone depends on that having run.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		assetManager = this.getActivity().getAssets();

		View rootView = inflater.inflate(R.layout.fragment_dialpad, container,
				false);
		numberMonitor = (EditText) rootView.findViewById(R.id.numberMonitorEt);
		deleteBtn = (ImageButton) rootView.findViewById(R.id.deleteBtn);
		callBtn = (ImageButton) rootView.findViewById(R.id.callBtn);
		flag = (ImageView) rootView.findViewById(R.id.flag);
		contactName = (TextView) rootView.findViewById(R.id.contactNameTv);
		addContact = (Button) rootView.findViewById(R.id.addContactBtn);
		vMButton = (Button) rootView.findViewById(R.id.VM_Btn);

		dialpad0 = (TextView) rootView.findViewById(R.id.dialpad0);
		dialpad1 = (TextView) rootView.findViewById(R.id.dialpad1);
		dialpad2 = (TextView) rootView.findViewById(R.id.dialpad2);
		dialpad3 = (TextView) rootView.findViewById(R.id.dialpad3);
		dialpad4 = (TextView) rootView.findViewById(R.id.dialpad4);
		dialpad5 = (TextView) rootView.findViewById(R.id.dialpad5);
		dialpad6 = (TextView) rootView.findViewById(R.id.dialpad6);
		dialpad7 = (TextView) rootView.findViewById(R.id.dialpad7);
		dialpad8 = (TextView) rootView.findViewById(R.id.dialpad8);
		dialpad9 = (TextView) rootView.findViewById(R.id.dialpad9);
		dialpadstar = (TextView) rootView.findViewById(R.id.dialpadstar);
		dialpadhash = (TextView) rootView.findViewById(R.id.dialpadhash);

		initListeners();

		return rootView;
	}

	private void initListeners() {
		dialpad0.setOnClickListener(this);
		dialpad1.setOnClickListener(this);
		dialpad2.setOnClickListener(this);
		dialpad3.setOnClickListener(this);
		dialpad4.setOnClickListener(this);
		dialpad5.setOnClickListener(this);
		dialpad6.setOnClickListener(this);
		dialpad7.setOnClickListener(this);
		dialpad8.setOnClickListener(this);
		dialpad9.setOnClickListener(this);
		dialpadstar.setOnClickListener(this);
		dialpadhash.setOnClickListener(this);

		// Removes the single character just before the cursor; nothing happens when the field is
		// empty or the cursor is at position 0.
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Editable numberMonitorText = numberMonitor.getText();
				if (numberMonitorText.length() != 0) {
					final int selectionIndex = numberMonitor
							.getSelectionStart();
					if (selectionIndex != 0) {
						numberMonitorText.delete(selectionIndex - 1,
								selectionIndex);
					}
				}
			}
		});

		// Returning false lets the normal click also fire after a long press, but the field is
		// already empty by then, so it deletes nothing.
		deleteBtn.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				numberMonitor.setText("");
				contactName.setText("");
				return false;
			}
		});

		// A press on an empty field only fills in the last called number, and a second press then
		// dials it; only text made entirely of digits reaches the SIP service.
		callBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String number = numberMonitor.getText().toString();
				if (TextUtils.isEmpty(number)) {
					final String lastCalledNumber = getLastCalledNumber();
					numberMonitor.setText(lastCalledNumber);
				} else {
					if (TextUtils.isEmpty(number)) {
						Toast.makeText(getActivity(), R.string.enter_number,
								Toast.LENGTH_SHORT).show();
					} else if (!TextUtils.isDigitsOnly(number)) {
						Toast.makeText(getActivity(),
								R.string.not_valid_number, Toast.LENGTH_SHORT)
								.show();
					} else {
						FreeFlyApplication.getInstance().getSipService()
								.call(number);
					}
				}
			}
		});

		numberMonitor.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The name lookup runs only once the text is longer than 11 characters, for
				// example at the 12th digit, and it runs again on every later change.
				if (s.length() > 11) {
					tryToGetContactName(s.toString());
				}

				// Only text beginning with 881 can show a flag; any other text, including text
				// shorter than three characters, clears it.
				if (s.length() >= 3
						&& s.subSequence(0, 3).toString().equals("881")) {
					// The parser sees the digits after the prefix, so "88112345" is looked up as
					// "12345", and the resulting code selects the asset file flags/<code>.png.
					final String countryCode = parser
							.getCountryCodeByPhoneNumber(s.subSequence(3,
									s.length()).toString());

					if (countryCode == null) {
						flag.setImageDrawable(null);
					} else {
						try {
							// get input stream
							InputStream ims = assetManager.open("flags/"
									+ countryCode + ".png");
							// load image as Drawable
							Drawable d = Drawable.createFromStream(ims, null);
							// set image to ImageView
							flag.setImageDrawable(d);
						} catch (IOException ioe) {
							// A missing flag asset is only logged, and the previous image stays on
							// screen.
							ioe.printStackTrace();
						}
					}
				} else {
					flag.setImageDrawable(null);
				}
			}
		});
		
		
		// add contact.
		addContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addContact();
			}
		});
		
		// voice mail
		vMButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enteredNumber = numberMonitor.getText().toString();
				
				if (TextUtils.isEmpty(enteredNumber))
					Toast.makeText(getActivity(), R.string.enter_number,
							Toast.LENGTH_SHORT).show();
				else if (!TextUtils.isDigitsOnly(enteredNumber))
					Toast.makeText(getActivity(), R.string.not_valid_number,
							Toast.LENGTH_SHORT).show();
				else {
					search(enteredNumber);
				}
			}
		});

	}
	
	/**
	 * Sends a SearchContactRequest to RestAPIService; the reply arrives in onReceiveResult as a
	 * Contact array.
	 */
	private void search(String request) {
		// Starting Request to Check entered number
		mReceiver = new RestAPIResultReceiver(new Handler());
		mReceiver.setReceiver(this);
		Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(),
				RestAPIService.class);
		intent.putExtra("receiver", mReceiver);
		intent.putExtra("request", new SearchContactRequest(request));

		// The orientation is saved before it is frozen so onReceiveResult can put back exactly
		// this value.
		defScreenOrientation = getActivity().getRequestedOrientation();
		Util.freezeScreenOrientation(getActivity());// prevent changing ScreenOrientation
		getActivity().startService(intent);
	}

	/**
	 * Returns the contact_number of the last row in the history provider for the current profile
	 * id, or null when that user has no history.
	 */
	private String getLastCalledNumber() {
		String number = null;
		// Get the ContentResolver
		ContentResolver mContentResolver = getActivity().getContentResolver();
		// Make the query.
		final Profile profile = FreeFlyApplication.getInstance().getProfile();
		final String userId = Integer.toString(profile.getId());

		String[] PROJECTION = new String[] { "contact_number" };
		String selection = "userId=?";
		String[] selectionArgs = new String[] { userId };

		final Cursor cursor = mContentResolver.query(HistoryRecordsProvider.URI, PROJECTION, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				// No sort order is passed, so the row that counts as "last" is the provider's
				// default final row.
				cursor.moveToLast();
				number = cursor.getString(cursor.getColumnIndex("contact_number"));
			}
			cursor.close();
		}
		return number;
	}
	
	/**
	 * Sends the typed text as a one-element number array in an AddContactsRequest, unless Util
	 * already finds the number in the local database.
	 */
	private void addContact() {

		final String text = numberMonitor.getText().toString();

		String[] numbers = new String[] { text };

		if (!Util.isNumberInDB(getActivity(), numbers[0])) {
			// Starting Request to add number
			mReceiver = new RestAPIResultReceiver(new Handler());
			mReceiver.setReceiver(this);
			Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(),
					RestAPIService.class);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("request", new AddContactsRequest(
					numbers));

			defScreenOrientation = getActivity().getRequestedOrientation();
			Util.freezeScreenOrientation(getActivity());// prevent changing ScreenOrientation
			getActivity().startService(intent);
		} else {
			Toast.makeText(getActivity(),
					getString(R.string.this_number_is_already_in_list),
					Toast.LENGTH_SHORT).show();
		}
	}

	
	/**
	 * Handles the results of the requests started by this fragment.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// A new progress dialog is created on STATUS_RUNNING and dismissed on STATUS_FINISHED or
		// STATUS_ERROR.
		switch (resultCode) {
		case RestAPIService.STATUS_RUNNING:
			dialog = new ProgressDialog(getActivity());
			dialog.show();
			break;
		case RestAPIService.STATUS_FINISHED:
			dialog.dismiss();
			// The payload type tells which request finished: a Contact array comes from the
			// voicemail search, and anything else is treated as the add-contact result.
			if (resultData.getSerializable("request_result") instanceof Contact[]) {
				final Contact[] contacts = (Contact[]) resultData
						.getSerializable("request_result");

				// The voicemail screen opens only if the search returns exactly one contact and
				// its number matches the typed text exactly; zero or several matches count as
				// invalid.
				if (contacts.length == 1) {
					if (enteredNumber.equals(contacts[0].getNumber())) {
						final Intent intent = new Intent(getActivity()
								.getBaseContext(),
								ScheduleVoicemailActivity.class);
						intent.putExtra("ff_extra_contact_number",
								enteredNumber);

						this.startActivity(intent);
					}//if phone number is incorrect
					else
						Toast.makeText(getActivity(),
								R.string.number_is_not_valid, Toast.LENGTH_LONG)
								.show();
				} else {
					Toast.makeText(getActivity(),
							R.string.number_is_not_valid, Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(getActivity(), R.string.done, Toast.LENGTH_LONG).show();
				// Downloading contact info of the added number
				downloadContactInfoAndSaveToDB(numberMonitor.getText().toString());
				SyncUtil.startSyncContacts();
			}
			// Restores the orientation saved before the request. Without this, the activity would
			// stay locked after a successful request.
			getActivity().setRequestedOrientation(defScreenOrientation);
			break;
		case RestAPIService.STATUS_ERROR:
			dialog.dismiss();
			// The error code is handled only when the service put a ServerException in the bundle;
			// otherwise the dialog is simply closed.
			final ServerException se = (ServerException) resultData.getSerializable("ff_extra_server_exception");
			if(se != null) {
				DeveloperUtils.handleServerErrorByCode(getActivity(), se.getCode());
			}
			getActivity().setRequestedOrientation(defScreenOrientation);
			break;
		}
	}

	/**
	 * Hands the number to DownloadContactInfoService so the added contact's details are fetched in
	 * the background.
	 */
	private void downloadContactInfoAndSaveToDB(String number) {
		Intent intent = new Intent(getActivity(), DownloadContactInfoService.class);
		intent.putExtra("ff_extra_contact_number", number);
		getActivity().startService(intent);
	}


	/**
	 * Exact-match query on the number column; only the first matching row is used, and no match
	 * clears the name label.
	 */
	private void tryToGetContactName(String number) {
		ContentResolver resolver = getActivity().getContentResolver();
		String[] projection = new String[] { "firstName",
				"lastName" };
		String selection = "number=?";
		String[] selectionArgs = new String[] { number };
		Cursor c = resolver.query(ContactsProvider.URI, projection, selection,
				selectionArgs, null);

		if (c.getCount() == 0) {
			contactName.setText(null);
		} else {
			c.moveToFirst();
			// First and last name are joined with a single space.
			String name = c.getString(c
					.getColumnIndex("firstName"))
					+ " "
					+ c.getString(c.getColumnIndex("lastName"));
			contactName.setText(name);
		}
		c.close();
	}

	/**
	 * Shared handler for all twelve keypad views. Digits 0 to 9 pass their own value, which
	 * matches the DTMF digit constants, while hash and star pass the pound and star tone
	 * constants.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.dialpad1) {
			playTone(1);
		} else if (viewId == R.id.dialpad2) {
			playTone(2);
		} else if (viewId == R.id.dialpad3) {
			playTone(3);
		} else if (viewId == R.id.dialpad4) {
			playTone(4);
		} else if (viewId == R.id.dialpad5) {
			playTone(5);
		} else if (viewId == R.id.dialpad6) {
			playTone(6);
		} else if (viewId == R.id.dialpad7) {
			playTone(7);
		} else if (viewId == R.id.dialpad8) {
			playTone(8);
		} else if (viewId == R.id.dialpad9) {
			playTone(9);
		} else if (viewId == R.id.dialpad0) {
			playTone(0);
		} else if (viewId == R.id.dialpadhash) {
			playTone(ToneGenerator.TONE_DTMF_P);
		} else if (viewId == R.id.dialpadstar) {
			playTone(ToneGenerator.TONE_DTMF_S);
		}

		// Every view sent to this handler is cast to TextView, and its label is the text inserted,
		// so a key's label decides which character is typed.
		String text = ((TextView) v).getText().toString();

		// Inserting at the selection start puts the key's label at the cursor rather than at the
		// end of the field.
		numberMonitor.getText().insert(numberMonitor.getSelectionStart(), text);

	}

	/**
	 * Hides the soft keyboard so the on-screen keypad is the input method, then gets the audio
	 * manager that playTone reads.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		audioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
	};

	@Override
	public void onResume() {
		super.onResume();

		isDialPadTonesOn = GeneralSettingsUtil
				.isDialPadTonesOn(getActivity());

		// Making sure the sounds are ready to fire
		synchronized (mToneGeneratorLock) {
			// The generator is created only once and kept across resumes; if construction fails it
			// stays null and tones are skipped.
			if (mToneGenerator == null) {
				try {
					mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE,
							TONE_RELATIVE_VOLUME);

					// Hardware volume keys on this screen adjust the music stream used for the
					// tones.
					getActivity().setVolumeControlStream(
							DIAL_TONE_STREAM_TYPE);
				} catch (RuntimeException e) {
					Log.w("DialpadLog",
							"Exception caught while creating local tone generator: "
									+ e);
					mToneGenerator = null;
				}
			}
		}
	}

	/**
	 * Plays nothing when tones are off in settings, when the ringer is silent or vibrate, or when
	 * no generator exists.
	 */
	void playTone(int tone) {
		if (isDialPadTonesOn) {
			// For volume in silent and vibrate mode.
			final int ringerMode = audioManager.getRingerMode();
			if (ringerMode == AudioManager.RINGER_MODE_SILENT
					|| ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				return;
			}

			synchronized (mToneGeneratorLock) {
				if (mToneGenerator == null) {
					Log.w("DialpadLog", "playTone: mToneGenerator == null, tone: "
							+ tone);
					return;
				}

				// Start the new tone
				mToneGenerator.startTone(tone, TONE_LENGTH_MS);
			}
		}
	}
}
