/*
 * Shows a date picker that starts at 1 January 1990, takes its title from a string resource and
 * keeps the user from choosing a date after today. On HONEYCOMB and later the picker's max date
 * enforces this; on older platforms onDateChanged snaps a later choice back to today. updateDate
 * records the date it was given, so the Cancel button can restore that date before cancelling.
 */
package com.norviro.freefly881.lib.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.DatePicker;

import com.norviro.freefly881.lib.R;

import java.text.DateFormat;
import java.util.Calendar;

public class CustomDatePickerDialog extends DatePickerDialog {
	private static final String TAG = CustomDatePickerDialog.class.getSimpleName();

	private DateFormat mTitleDateFormat;
	private Calendar currentDate;
	private Context context;
	private static final int BASE_YEAR = 1990;
	/**
	 * Months are zero-based as in Calendar, so 0 is January.
	 */
	private static final int BASE_MONTH = 0;
	private static final int BASE_DAY = 1;

	/**
	 * Set only by updateDate; the Cancel button restores these values.
	 */
	private int year;
	private int month;
	private int day;

	public CustomDatePickerDialog(Context context, OnDateSetListener callBack) {
		super(context, callBack, BASE_YEAR, BASE_MONTH, BASE_DAY);
		this.context = context;

		setStandartDialogSetting();
	}

	private void setStandartDialogSetting() {
		setTitle(context.getResources().getString(R.string.select_the_date));
		setButton(BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel),
		        new android.content.DialogInterface.OnClickListener() {

			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        // Restores the last date passed to updateDate and then cancels, so a
				        // change the user cancels does not stay in the picker.
				        if (which == BUTTON_NEGATIVE) {
					        CustomDatePickerDialog.super.updateDate(year, month, day);
					        cancel();
				        }
			        }
		        });

		// Captured once at construction, so the upper limit is "now" at that moment.
		currentDate = Calendar.getInstance();
		mTitleDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getDatePicker().setMaxDate(currentDate.getTimeInMillis());
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		// Only before HONEYCOMB, where setMaxDate is not applied above; a later date is reset to
		// currentDate and the title shows it in FULL format.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Calendar newDate = Calendar.getInstance();
			newDate.set(year, month, day);

			// E.g. with currentDate on 10 March, picking 11 March makes before() true and the
			// picker snaps back to 10 March.
			if (currentDate != null && currentDate.before(newDate)) {
				view.init(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
				        currentDate.get(Calendar.DAY_OF_MONTH), this);

				setTitle(mTitleDateFormat.format(currentDate.getTime()));
			}
		}
	}

	@Override
	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		super.updateDate(year, monthOfYear, dayOfMonth);
		this.year = year;
		this.month = monthOfYear;
		this.day = dayOfMonth;
	}

}
