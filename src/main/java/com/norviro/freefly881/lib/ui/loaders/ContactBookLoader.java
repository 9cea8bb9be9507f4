/*
 * Loads the device's visible contacts through a CursorLoader and turns them into PhoneBookContact
 * objects that have at least one phone number or email address. onLoadFinished copies each
 * contact's name and id into an in-memory cursor. A worker thread then queries phones and emails
 * per contact and appends the results to the shared contacts list. Completion is signalled through
 * a Handler, which hands that list to the registered listener; a null or empty load signals at
 * once with the list as it stands. Only the first non-empty load is processed.
 */
package com.norviro.freefly881.lib.ui.loaders;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import com.norviro.freefly881.lib.data.model.PhoneBookContact;

import java.util.ArrayList;

public class ContactBookLoader implements LoaderManager.LoaderCallbacks<Cursor> {

	private Context ctx;

	private OnPhoneBookGrabbedListener listener;
	/**
	 * Filled by the worker thread and handed to the listener by reference; entries are only ever
	 * added, never cleared.
	 */
	private ArrayList<PhoneBookContact> contacts = new ArrayList<PhoneBookContact>();

	/**
	 * Set on the first non-empty load, so later loads, such as those after a contact change, are
	 * ignored.
	 */
	private boolean isLoadFinish = false;

	public ContactBookLoader(Context ctx) {
		this.ctx = ctx;
	}

	public interface OnPhoneBookGrabbedListener {
		public void onPhoneBookGrabbed(ArrayList<PhoneBookContact> contacts);
	}

	public void setOnPhoneBookGrabbedListener(OnPhoneBookGrabbedListener listener) {
		this.listener = listener;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects only contacts whose IN_VISIBLE_GROUP column is '1', with all columns in default
		// order.
		return new CursorLoader(ctx, ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '" + ( "1" ) + "'",
                null, null);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        Log.d("Amizaar", "ContactBookLoader onLoadFinished " + cursor);
		// A missing or empty cursor still notifies the listener, which then gets the list as it
		// stands, possibly empty.
		if (cursor == null || cursor.getCount() == 0) {
			handler.sendEmptyMessage(0);
			return;
		}
		
		if (cursor.isClosed() || isLoadFinish) {
			return;
		}
		
		isLoadFinish = true;

		// The walk reads a copy of the names and ids: the loader owns its cursor and closes it
		// when the contacts change or the loader is reset.
		final MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID});
		// Runs on the calling thread before the worker starts, so the worker never touches the
		// loader's cursor.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			rows.addRow(new Object[]{cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
					cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))});
		}

		new Thread(new Runnable() {
			@Override
			public void run() {

				ContentResolver cr = ctx.getContentResolver();
				// The do-while reads the first row without a check; rows holds at least one row
				// here, because an empty cursor returned early above.
				rows.moveToFirst();
				do {
					String name =
							rows.getString(rows.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					long id =
							rows.getLong(rows.getColumnIndex(ContactsContract.Contacts._ID));

					ArrayList<String> numbers = getContactPhones(cr, id);
					ArrayList<String> emails = getContactEmails(cr , id);
					// Contacts with neither a phone number nor an email address are dropped.
					if (numbers.size() != 0 || emails.size() != 0) {
						Uri uri = getContactUri(id);
						contacts.add(new PhoneBookContact(name, numbers, emails, uri));
					}
					 
				} while (!rows.isClosed() && rows.moveToNext());
				rows.close();
				// Posts through the handler so the listener runs on the handler's thread, not on
				// this worker.
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Created during construction, so it is bound to the constructing thread's Looper; returning
	 * false leaves the message to default handling as well.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (listener != null) {
				listener.onPhoneBookGrabbed(contacts);
			}

			return false;
		}
	});

	private Uri getContactUri(long id) {
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
	}
	/**
	 * Each number is stripped to digits, e.g. "(555) 010-20" becomes "55501020". Mobile numbers
	 * are inserted at index 0, so the last mobile read comes first, and other types follow in
	 * cursor order.
	 */
	private ArrayList<String> getContactPhones(ContentResolver cr, long contactID) {

		ArrayList<String> phoneNumbers = new ArrayList<String>();
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactID,
				null, null);

		if (phones.getCount() == 0) {
			phones.close();
		} else {
			while (phones.moveToNext()) {

				int type =
						phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				String number =
						phones.getString(
								phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
						.replaceAll("[^\\d]", ""); // cleaning a number

				switch (type) {
				
				// adding mobile phones at the first place of the numbers list
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					phoneNumbers.add(0, number);
					break;
				default:
					phoneNumbers.add(number);
				}
			}
			phones.close();
		}

		return phoneNumbers;
	}

	/**
	 * Collects the DATA column, which holds the address, from every email row of the contact, in
	 * cursor order.
	 */
	private ArrayList<String> getContactEmails(ContentResolver cr, long contactID) {
		ArrayList<String> emailsList = new ArrayList<String>();
		Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactID,
		        null, null);
		
		if (emails.getCount() == 0) {
			emails.close();
		} else {
			while (emails.moveToNext()) {
				String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				emailsList.add(email);
			}
			emails.close();
		}
		return emailsList;
	}
}
