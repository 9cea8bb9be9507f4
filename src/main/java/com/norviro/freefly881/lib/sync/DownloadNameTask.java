/*
 * Looks up a contact on the server in the background and shows its full name in a TextView, plus
 * avatar text derived from that name. doInBackground takes the search term as its first parameter
 * and runs the search with the session token from the activity. It builds the name from the first
 * result, and onPostExecute then writes it to the views on the UI thread. The activity and views
 * are held weakly so the task does not keep them alive after they are gone.
 */
package com.norviro.freefly881.lib.sync;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

import com.norviro.freefly881.lib.data.gson.results.Contact;
import com.norviro.freefly881.lib.net.requests.contacts.SearchContactRequest;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.Util;

import java.lang.ref.WeakReference;

public class DownloadNameTask extends AsyncTask<String, Void, String> {

	/**
	 * Each of these references may return null from get() once its target has been collected.
	 */
	private WeakReference<Activity> activityWeakReference;
	private WeakReference<TextView> textViewWeakReference;
	private WeakReference<RoundImageLayout> ilWeakReference;

	public DownloadNameTask(Activity activity, TextView textView, RoundImageLayout imageLayout) {
		activityWeakReference = new WeakReference<Activity>(activity);
		textViewWeakReference = new WeakReference<TextView>(textView);
		ilWeakReference = new WeakReference<RoundImageLayout>(imageLayout);
	}

	@Override
	protected String doInBackground(String... params) {
		SearchContactRequest searchContactRequest = new SearchContactRequest(params[0]);
		Contact[] contacts = null;
		String nameAndSurname = null;
		try {
			// Any failure in the request is printed and leaves contacts null, so the task returns
			// null instead of throwing.
			contacts = (Contact[]) searchContactRequest.execute(Util.getSessionToken(activityWeakReference.get()))
					.getSerializable("request_result");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only the first match is used. With no match, nameAndSurname stays null and that null is
		// what onPostExecute receives.
		if (contacts != null && contacts.length > 0) {
			// for Chinese, we need last name + name,
			// for other languages, we need name + last name
			if(Util.isChinese()) {
				nameAndSurname = contacts[0].getLastName() + " " + contacts[0].getFirstName();
			} else {
				nameAndSurname = contacts[0].getFirstName() + " " + contacts[0].getLastName();
			}
		}
		return nameAndSurname;
	}

	@Override
	protected void onPostExecute(String name) {
		TextView textView = textViewWeakReference.get();
		// The views are updated only while the TextView still exists, and the avatar text is
		// derived from the same name.
		if (textView != null) {
			textView.setText(name);
			ilWeakReference.get().setText(Util.getAvatarNameByName(name, false));
		}
	}
}
