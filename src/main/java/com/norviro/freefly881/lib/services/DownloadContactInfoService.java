/*
 * Looks up one or more phone numbers on the server and stores the first match for a number when
 * that number is not yet in the local contacts table. onHandleIntent, which IntentService runs on
 * its worker thread, copies the numbers from the intent extras into a field.
 * getContactInfoFromServerAndSaveToDB then walks that array. Each number is handled inside its own
 * try block, so a failed lookup or insert is logged and the loop moves on to the next number.
 */
package com.norviro.freefly881.lib.services;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.data.gson.results.Contact;
import com.norviro.freefly881.lib.net.requests.contacts.SearchContactRequest;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sync.SyncCountryService;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * This service adds contact info to the Contacts DB.
 * 
 * 
 */
public class DownloadContactInfoService extends IntentService {

	private ContentResolver mContentResolver;
	private SharedPreferences sp;
	private String[] numbers;

	public DownloadContactInfoService() {
		super("DownloadContactInfoService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mContentResolver = getContentResolver();

		// A single number under ff_extra_contact_number wins. The ff_extra_contact_numbers array
		// is read only when that key is absent, so extras holding both keys give a one-element
		// array.
		Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey("ff_extra_contact_number")) {
			numbers = new String[1];
			numbers[0] = extras.getString("ff_extra_contact_number");
		} else if (extras != null
				&& extras.containsKey("ff_extra_contact_numbers")) {
			numbers = extras.getStringArray("ff_extra_contact_numbers");
		}

		getContactInfoFromServerAndSaveToDB();
	}

	public void getContactInfoFromServerAndSaveToDB() {
		DeveloperUtils.michaelLog();
		for (String number : numbers) {
			try {
				SearchContactRequest request = new SearchContactRequest(number);
				// The search runs in this thread with the session token from Util. Its matches
				// come back in the bundle under request_result as a Contact array.
				Bundle response = request.execute(Util.getSessionToken(this));
				Contact[] contacts = (Contact[]) response
						.getSerializable("request_result");

				DeveloperUtils
						.michaelLog("getContactInfoFromServerAndSaveToDB contacts count - "
								+ contacts.length);

				// Numbers already in the database are skipped, so repeating the call for a number
				// adds no second row. Only the first returned contact is stored.
				if (!Util.isNumberInDB(this, number)) {
					DeveloperUtils.michaelLog("adding imported contact "
							+ number + " manually");
					
					ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
					// The row gets an empty avatar path and the profile id from the application
					// instance, and its other columns come from the contact's getters.
					batch.add(ContentProviderOperation
							.newInsert(ContactsProvider.URI)
							.withValue("number",
									contacts[0].getNumber())
							.withValue("firstName",
									contacts[0].getFirstName())
							.withValue("lastName",
									contacts[0].getLastName())
							.withValue("email",
									contacts[0].getEmail())
							.withValue("mobilePhone",
									contacts[0].getMobilePhone())
							.withValue("link",
									contacts[0].getMyLink())
							.withValue("aboutMe",
									contacts[0].getAboutMe())
							.withValue("company",
									contacts[0].getCompany())
							.withValue("country_id",
									contacts[0].getCountryId())
							.withValue("avatarPath",
									"")
							.withValue("sign",
									contacts[0].getSign())
							.withValue("userId",
									FreeFlyApplication.getInstance().getProfileId())
							.build());

					// Ask the Content Provider to create the contact
					try {
						// The batch is sent to the provider under this authority. A batch failure
						// is only printed, and the notification below still runs.
						mContentResolver.applyBatch(
								"com.norviro.freefly881", batch);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}

					// Observers of the contacts URI are told the data changed, and the false flag
					// asks for no network sync.
					mContentResolver.notifyChange(ContactsProvider.URI, null,
							false);
				}

			} catch (IOException e) {
				// Failures are logged under the SyncCountryService class name.
				Log.e(SyncCountryService.class.getName(), e.getMessage(), e);
			} catch (Exception e) {
				Log.e(SyncCountryService.class.getName(), e.getMessage(), e);
			}
		}
	}
}
