/*
 * Looks up one phone number on the server and saves the first match as a row in the not-added
 * contacts table, with a local copy of its avatar. onHandleIntent loads the content resolver, the
 * free_fly_preference store and the number from the intent, then calls
 * getContactInfoFromServerAndSaveToDB. That method runs the search and calls downloadAvatar to
 * save the image into the cache directory. It then inserts one row holding both the server image
 * address and the local file path. Failures during lookup, download and insert are caught and
 * logged.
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
import android.text.TextUtils;
import android.util.Log;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.data.gson.results.Contact;
import com.norviro.freefly881.lib.net.requests.contacts.SearchContactRequest;
import com.norviro.freefly881.lib.sqlite.NotAddedContactsProvider;
import com.norviro.freefly881.lib.sync.SyncCountryService;
import com.norviro.freefly881.lib.utils.DeveloperUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 
 * This service saves a "Not added contact" from the server to the local DB.
 * 
 * 
 */
public class NotAddedContactsService extends IntentService {

	private ContentResolver mContentResolver;
	private SharedPreferences sp;
	private String number;

	public NotAddedContactsService() {
		super("NotAddedContactsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mContentResolver = getContentResolver();
		// The session token for the search is read from this private preferences store.
		sp = getSharedPreferences("free_fly_preference", MODE_PRIVATE);

		Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey("ff_extra_contact_number")) {
			// Without this extra, the number field keeps the value from an earlier intent handled
			// by the same instance, or stays null.
			number = extras.getString("ff_extra_contact_number");
		}

		getContactInfoFromServerAndSaveToDB();
	}

	public void getContactInfoFromServerAndSaveToDB() {
		try {
			DeveloperUtils.michaelLog();
			SearchContactRequest request = new SearchContactRequest(number);
			// An empty string is sent as the token when none is stored under session_auth_token.
			Bundle response = request.execute(sp.getString(
					"session_auth_token", ""));
			Contact[] contacts = (Contact[]) response
					.getSerializable("request_result");

			DeveloperUtils.michaelLog("contacts count - " + contacts.length);

			// Nothing is written when the search returns no matches. Otherwise only the first
			// contact is used.
			if (contacts != null && contacts.length > 0) {
				// The avatar is fetched before the insert so its local path can go into the same
				// row. The path is null when the image address is empty or cannot be parsed as a
				// URL.
				String avatarPath = downloadAvatar(contacts[0].getImage());

				ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
				batch.add(ContentProviderOperation
						.newInsert(NotAddedContactsProvider.URI)
						.withValue("notAddedNumber",
								contacts[0].getNumber())
						.withValue("notAddedFirstName",
								contacts[0].getFirstName())
						.withValue("notAddedLastName",
								contacts[0].getLastName())
						.withValue("notAddedEmail",
								contacts[0].getEmail())
						.withValue("notAddedMobilePhone",
								contacts[0].getMobilePhone())
						.withValue("notAddedLink",
								contacts[0].getMyLink())
						.withValue("notAddedAboutMe",
								contacts[0].getAboutMe())
						.withValue("notAddedCompany",
								contacts[0].getCompany())
						.withValue("notAddedCountryId",
								contacts[0].getCountryId())
						.withValue(
								"notAddedServerAvatarPath",
								contacts[0].getImage())
						.withValue("notAddedAvatarPath",
								avatarPath).build());

				// Ask the Content Provider to create the contact
				try {
					// A batch failure is only printed, and the notification below still runs.
					mContentResolver.applyBatch("com.norviro.freefly881",
							batch);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}

				// Observers of the not-added contacts URI are told to reload, and the false flag
				// asks for no network sync.
				mContentResolver.notifyChange(NotAddedContactsProvider.URI,
						null, false);
			}

		} catch (Exception e) {
			Log.e(SyncCountryService.class.getName(), e.getMessage(), e);
		}
	}

	/**
	 * Saves the image at imageUrl into the cache directory and returns the file path. The path is
	 * set before any download step, so it is returned even when a later step throws.
	 */
	private String downloadAvatar(String imageUrl) {
		DeveloperUtils.michaelLog("NotAddedContactsService downloadAvatar()");
		String avatarPath = null;
		try {
			if (!TextUtils.isEmpty(imageUrl)) {
				URL url = new URL(imageUrl);
				File file;
				// use the cache dir
				file = new File(FreeFlyApplication.CACHE_DIR);

				// overwrite the image if exists
				file = new File(file, number);
				avatarPath = file.toString();
				if (file.exists())
					file.delete();

				// createNewFile returns false if the file still exists, for example when the
				// delete did not succeed. In that case nothing is downloaded, but the path is
				// still returned.
				if (file.createNewFile()) {
					URLConnection ucon = url.openConnection();

					InputStream is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					// The response is read one byte at a time into a growable buffer that starts
					// at 50 bytes, then written to the file in a single call.
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}

					FileOutputStream fos = new FileOutputStream(file);
					fos.write(baf.toByteArray());
					fos.close();
				}
			}
		} catch (Exception ioe) {
			// A failure is only logged, and the caller still receives whatever path was set before
			// it.
			DeveloperUtils.michaelLog(ioe);
		}
		return avatarPath;
	}
}
