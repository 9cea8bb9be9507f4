/*
 * Binds call-history cursor rows into list items grouped under sticky day headers, and reacts to
 * taps on each item. newView inflates a row and caches its child views in a ViewHolder. bindView
 * builds a HistoryCallCell from the current row, fills in the avatar, name, times, status icon and
 * colors, and queries the history provider again to count calls to the same number. getHeaderId
 * and getHeaderView both turn a row's call date into a day label, so rows with equal labels share
 * one header. The call button hands the row's number to the SIP service, and the info icon opens
 * ContactDetailsFragment.
 */
package com.norviro.freefly881.lib.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.HistoryCallCell;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.ui.fragment.contacts.ContactDetailsFragment;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.AnimateFirstDisplayListener;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class HistoryAdapter extends CursorAdapter implements
		StickyListHeadersAdapter, View.OnClickListener {

	private static final String TAG = HistoryAdapter.class.getSimpleName();

	private ArrayList<String> historyCallsPeriods;

	private Context ctx;
	private LayoutInflater lInflater;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Indexes into colorArrays, whose order is fixed in the constructor. The outgoing constants
	 * point at the same two slots, 2 and 3, as the incoming ones.
	 */
	private static final int MISSED_CALL_NAME_NUMBER_TEXT_COLOR_POSITION = 0;
	private static final int MISSED_CALL_DURATION_DATE_TEXT_COLOR_POSITION = 1;
	private static final int INCOMING_CALL_NAME_NUMBER_TEXT_COLOR_POSITION = 2;
	private static final int INCOMING_CALL_DURATION_DATE_TEXT_COLOR_POSITION = 3;
	private static final int OUTCOMING_CALL_NAME_NUMBER_TEXT_COLOR_POSITION = 2;
	private static final int OUTCOMING_CALL_DURATION_DATE_TEXT_COLOR_POSITION = 3;

	/**
	 * Slot 4 holds the record-call color and slot 5 holds Color.TRANSPARENT.
	 * updateViewByStatusCode passes one of them as the background argument.
	 */
	private static final int RECORD_CALL_BACKGROUND_COLOR_POSITION = 4;
	private static final int NULL_BACKGROUND_COLOR_POSITION = 5;

	private int[] colorArrays;

	/**
	 * Set once in the constructor, so headers are compared against the local midnight of the day
	 * the adapter was built. yesterday is exactly one day length earlier.
	 */
	private Date today;
	private Date yesterday;

	/**
	 * View.setTag(int, Object) needs a resource id as its key, so existing view ids are reused as
	 * keys to keep two values on one view.
	 */
	private static final int POSITION_TAG_KEY = R.id.accept;
	private static final int CONTACT_NAME_TAG_KEY = R.id.contact_name;

	/**
	 * Runs after bindView has tagged the info icon with the row position and contact name. It
	 * moves the adapter's cursor to that row and reads contact_id when a name exists. Otherwise it
	 * reads notaddedcontact_id and flags the contact as not added.
	 */
	private View.OnClickListener contactDetailsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(POSITION_TAG_KEY);
			String contactName = (String) v.getTag(CONTACT_NAME_TAG_KEY);
			Bundle bundle = new Bundle();
			Cursor cursor = getCursor();
			// This moves the cursor that the adapter shares, so any later read that relies on the
			// cursor's position sees this row.
			cursor.moveToPosition(position);
			String columnIndexName;
			if (!TextUtils.isEmpty(contactName)) {
				columnIndexName = "contact_id";
			} else {
				columnIndexName = "notaddedcontact_id";
				bundle.putBoolean("ff_is_contact_not_added", true);
			}
			long contactId = cursor.getLong(cursor
					.getColumnIndex(columnIndexName));
			ContactDetailsFragment cdFragment = new ContactDetailsFragment();

			bundle.putLong("ff_extra_contact_id", contactId);
			bundle.putBoolean("ff_is_new_contact", false);

			cdFragment.setArguments(bundle);

			FragmentTransAction.openFragment(cdFragment);
		}
	};

	private SimpleDateFormat timeFormat;

	private SimpleDateFormat dateTimeFormat;

	private SimpleDateFormat dateHeaderFormat;

	/**
	 * Starts with no cursor and flags 0. The rows appear only once a cursor is given to the
	 * adapter.
	 */
	public HistoryAdapter(Context context) {
		this(context, null, 0);
	}

	public HistoryAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);

		ctx = context;
		lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// bindView passes a null URI when no cached avatar file exists, so the stub drawable
		// covers loading, empty URI and failure alike.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.contact_image_stub)
				.showImageForEmptyUri(R.drawable.contact_image_stub)
				.showImageOnFail(R.drawable.contact_image_stub)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();

		// today must be set first, because getYesterdayDate subtracts one day from it.
		today = getTodayDate();
		yesterday = getYesterdayDate();

		timeFormat = new SimpleDateFormat("HH:mm:ss");

		final Resources res = ctx.getResources();

		dateTimeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
		dateHeaderFormat = new SimpleDateFormat("dd MMM yyyy");

		// The order here is the contract for the index constants above. Inserting or moving an
		// entry shifts every color lookup.
		colorArrays = new int[] { res.getColor(R.color.history_incoming_call),
				res.getColor(R.color.history_incoming_call_date),
				res.getColor(R.color.text_dark_grey),
				res.getColor(R.color.text_grey),
				res.getColor(R.color.history_record_call),
				Color.TRANSPARENT};
	}

	/**
	 * Only the call button is handled here. Its tag is the contact_number string that bindView
	 * stored on it.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.history_call_button) {
			String contactNumber = (String) v.getTag();
			FreeFlyApplication.getInstance().getSipService()
					.call(contactNumber);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list view attaches the row itself.
		View view = lInflater.inflate(R.layout.item_history_contact, parent,
				false);

		// Views holder for better performance
		ViewHolder holder = new ViewHolder();
		holder.image = (RoundImageLayout) view.findViewById(R.id.contact_image);
		holder.statusCallImage = (ImageView) view
				.findViewById(R.id.status_call_image);
		holder.name_number = (TextView) view
				.findViewById(R.id.contact_name_and_number);
		holder.duration_date = (TextView) view
				.findViewById(R.id.call_duration_and_date);
		holder.contactInfo = (ImageView) view.findViewById(R.id.contact_info);
		holder.callsCountTv = (TextView) view.findViewById(R.id.calls_count);
		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		DeveloperUtils.michaelLog(cursor.getCount());
		ViewHolder holder = (ViewHolder) view.getTag();
		// Reads the cursor row that the CursorAdapter has already positioned for this bind.
		HistoryCallCell thisHistoryCallCell = new HistoryCallCell(cursor);

		String contactNumber = thisHistoryCallCell.getNumber();

		// The avatar is a file named after the number, looked for first in the app's cache
		// directory string and then in CACHE_DIR. If neither exists, the URI stays null.
		String imageUri = null;
		File file = new File(FreeFlyApplication.getInstance().getCacheDirString() + contactNumber);
		if(file.exists()){
			imageUri = Uri.fromFile(file).toString();
		} else{
			file = new File(FreeFlyApplication.CACHE_DIR + contactNumber);
			if(file.exists()){
				imageUri = Uri.fromFile(file).toString();
			}
		}
		ImageLoader.getInstance().displayImage(imageUri,
				holder.image.getImageView(), options, animateFirstListener);

		String contactName = thisHistoryCallCell.getName();
		String notAddedContactName = thisHistoryCallCell
				.getNotAdeedContactName();

		StringBuilder contactNameNumber = new StringBuilder();

		// Rows are recycled, so both tags are rewritten on every bind. Otherwise the listener
		// would open the contact of an earlier row.
		holder.contactInfo.setTag(POSITION_TAG_KEY,
				cursor.getPosition());
		holder.contactInfo.setTag(CONTACT_NAME_TAG_KEY, contactName);

		// The label comes from the first of these that is present: the contact name, the not-added
		// contact name, or the raw number. The info icon is hidden only when both names are empty.
		if (!TextUtils.isEmpty(contactName)) {
			contactNameNumber.append(contactName);
			holder.contactInfo.setVisibility(View.VISIBLE);
			holder.contactInfo.setOnClickListener(contactDetailsListener);
		} else if (!TextUtils.isEmpty(notAddedContactName)) {
			contactNameNumber.append(notAddedContactName);
			holder.contactInfo.setVisibility(View.VISIBLE);
			holder.contactInfo.setOnClickListener(contactDetailsListener);
		} else {
			contactNameNumber.append(thisHistoryCallCell.getNumber());
			holder.contactInfo.setVisibility(View.GONE);

		}

		holder.name_number.setText(contactNameNumber.toString());
		holder.image.setText(thisHistoryCallCell.getAvatarName());

		// The duration in milliseconds is formatted as a time of day. With a UTC default zone,
		// 65,000 ms prints as 00:01:05, followed by the full call date and time.
		holder.duration_date.setText(timeFormat
				.format(new Date(thisHistoryCallCell.getCallDuration()))
				+ ", "
				+ dateTimeFormat.format(thisHistoryCallCell.getCallDate()));

		updateViewByStatusCode(holder, thisHistoryCallCell.getStatusCode());

		// Each bind runs a separate provider query. A count of 1 or less hides the badge, and a
		// count of 3 shows "(3)".
		int callsCount = getCallsCount(thisHistoryCallCell.getNumber());
		if (callsCount > 1) {
			holder.callsCountTv.setText("(" + callsCount + ")");
			holder.callsCountTv.setVisibility(View.VISIBLE);
		} else {
			holder.callsCountTv.setVisibility(View.GONE);
		}

		ImageButton btnCall = (ImageButton) view
				.findViewById(R.id.history_call_button);
		// The call button is looked up on every bind rather than cached in the holder. Its tag is
		// read straight from the contact_number column.
		btnCall.setTag(cursor.getString(cursor
				.getColumnIndex("contact_number")));
		btnCall.setOnClickListener(this);
	}

	/**
	 * Chooses the status icon and colors from the call's status code. Recorded calls and incoming
	 * voicemail pass the record color as the background, and any unknown code falls to the default
	 * outgoing-call icon.
	 */
	private void updateViewByStatusCode(ViewHolder holder, int status_call) {

		switch (status_call) {
		case HistoryCallCell.MISSING_CALL_CODE:
			holder.statusCallImage
					.setBackgroundResource(R.drawable.ic_history_missed_call);
			holder.contactInfo
					.setBackgroundResource(R.drawable.ic_history_contact_info);

			setColorToView(holder,
					colorArrays[MISSED_CALL_NAME_NUMBER_TEXT_COLOR_POSITION],
					colorArrays[MISSED_CALL_DURATION_DATE_TEXT_COLOR_POSITION],
					colorArrays[NULL_BACKGROUND_COLOR_POSITION]);
			break;

		case HistoryCallCell.INCOMING_CALL_CODE:
			holder.statusCallImage
					.setBackgroundResource(R.drawable.ic_history_incoming_call);
			holder.contactInfo
					.setBackgroundResource(R.drawable.ic_history_contact_info);

			setColorToView(holder,
					colorArrays[INCOMING_CALL_NAME_NUMBER_TEXT_COLOR_POSITION],
					colorArrays[INCOMING_CALL_DURATION_DATE_TEXT_COLOR_POSITION],
					colorArrays[NULL_BACKGROUND_COLOR_POSITION]);
			break;

		case HistoryCallCell.RECORDED_CALL_CODE:
			holder.statusCallImage
					.setBackgroundResource(R.drawable.ic_history_outcoming_vm);
			holder.contactInfo
					.setBackgroundResource(R.drawable.ic_history_contact_info);

			setColorToView(holder,
					colorArrays[INCOMING_CALL_NAME_NUMBER_TEXT_COLOR_POSITION],
					colorArrays[INCOMING_CALL_DURATION_DATE_TEXT_COLOR_POSITION],
					colorArrays[RECORD_CALL_BACKGROUND_COLOR_POSITION]);
			break;

		case HistoryCallCell.INCOMING_VOICE_MAIL_CODE:
			holder.statusCallImage
					.setBackgroundResource(R.drawable.ic_history_incoming_vm);
			holder.contactInfo
					.setBackgroundResource(R.drawable.ic_history_contact_info);

			setColorToView(holder,
					colorArrays[INCOMING_CALL_NAME_NUMBER_TEXT_COLOR_POSITION],
					colorArrays[INCOMING_CALL_DURATION_DATE_TEXT_COLOR_POSITION],
					colorArrays[RECORD_CALL_BACKGROUND_COLOR_POSITION]);

			break;
		case HistoryCallCell.OUTCOMING_VOICE_MAIL_CODE:
			holder.statusCallImage
					.setBackgroundResource(R.drawable.ic_history_outcoming_vm);
			holder.contactInfo
					.setBackgroundResource(R.drawable.ic_history_contact_info);

			setColorToView(holder,
					colorArrays[INCOMING_CALL_NAME_NUMBER_TEXT_COLOR_POSITION],
					colorArrays[INCOMING_CALL_DURATION_DATE_TEXT_COLOR_POSITION],
					colorArrays[NULL_BACKGROUND_COLOR_POSITION]);
			break;
		default:
			holder.statusCallImage
					.setBackgroundResource(R.drawable.ic_history_outcoming_call);
			holder.contactInfo
					.setBackgroundResource(R.drawable.ic_history_contact_info);

			setColorToView(holder,
					colorArrays[INCOMING_CALL_NAME_NUMBER_TEXT_COLOR_POSITION],
					colorArrays[INCOMING_CALL_DURATION_DATE_TEXT_COLOR_POSITION],
					colorArrays[NULL_BACKGROUND_COLOR_POSITION]);
			break;
		}
	}

	/**
	 * Applies only the two text colors to the name and the duration/date views.
	 */
	private void setColorToView(ViewHolder holder, int nameNumberColor,
			int durationDateColor, int backgroundColor) {
		holder.name_number.setTextColor(nameNumberColor);
		holder.duration_date.setTextColor(durationDateColor);
	}

	/**
	 * Counts provider rows with the same contact_number and a call_date no later than now. A null
	 * cursor counts as 0, and the cursor is closed before the count is returned.
	 */
	private int getCallsCount(String number) {
		ContentResolver mContentResolver = ctx.getContentResolver();

		FreeFlyApplication.getInstance().getProfile();

		String[] PROJECTION = new String[] { "contact_number" };

		String selection = "contact_number=? AND call_date <=? ";

		String[] selectionArgs = new String[] { number,
				String.valueOf(new Date().getTime()) };

		Cursor cursor = mContentResolver.query(HistoryRecordsProvider.URI,
				PROJECTION, selection, selectionArgs, null);
		if (cursor == null) {
			return 0;
		}
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Filled once in newView and stored as the row's tag, so bindView avoids repeating
	 * findViewById for these views.
	 */
	static class ViewHolder {
		RoundImageLayout image;
		ImageView statusCallImage;
		TextView name_number;
		TextView duration_date;
		ImageView contactInfo;
		TextView callsCountTv;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = lInflater.inflate(
					R.layout.sticky_header_contact_history, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// header text is the day of the call

		String headerText = getDateStringByDate(getItem(position).getCallDate());
		holder.text.setText(headerText);

		return convertView;
	}

	class HeaderViewHolder {
		TextView text;
	}

	/**
	 * Dates after today's midnight give "today", and dates after yesterday's midnight give
	 * "yesterday". A date exactly at today's midnight is not after it, so it is labelled
	 * yesterday. Older dates are formatted as day, month and year.
	 */
	public String getDateStringByDate(Date dateOne) {
		if (dateOne.after(today)) {
			return ctx.getResources().getString(R.string.today);
		} else if (dateOne.after(yesterday)) {
			return ctx.getResources().getString(R.string.yesterday);
		} else {
			return dateHeaderFormat.format(dateOne);
		}
	}

	/**
	 * Local midnight: the epoch time shifted by the zone's offset is cut into whole 86,400,000 ms
	 * days; in UTC, for example, 1,000,000,000,000 ms becomes 999,993,600,000.
	 */
	private Date getTodayDate() {
		long currentTime = new Date().getTime();
		long localTime = currentTime + TimeZone.getDefault().getOffset(currentTime);
		return new Date(currentTime - localTime % getOneDayLength());
	}

	/**
	 * Yesterday is one fixed length of 86,400,000 ms before today's computed midnight.
	 */
	private Date getYesterdayDate() {
		return new Date(today.getTime() - getOneDayLength());
	}

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000, which still fits in an int before it is widened to long.
	 */
	private long getOneDayLength() {
		return 1000 * 60 * 60 * 24;
	}

	/**
	 * Same-day rows produce the same label and therefore the same id, which lets the sticky list
	 * group them under one header.
	 */
	@Override
	public long getHeaderId(int position) {
		String headerString = getDateStringByDate(getItem(position)
				.getCallDate());
		return headerString.hashCode();
	}

	/**
	 * Returns null when the position is outside the cursor. A successful call also leaves the
	 * shared cursor moved to that position.
	 */
	@Override
	public HistoryCallCell getItem(int position) {
		final Cursor cursor = getCursor();
		return (cursor.moveToPosition(position)) ? new HistoryCallCell(cursor)
				: null;
	}

}
