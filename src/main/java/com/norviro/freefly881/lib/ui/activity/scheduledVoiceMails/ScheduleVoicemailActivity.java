/*
 * Lets the user pick a delivery day and, optionally, a later time for a scheduled voice mail to a
 * contact number, and produces a delivery string in "dd.MM.yyyy HH:mm" form. The date picker
 * starts on today, and the Set button opens a 24-hour time dialog that adds the chosen time to the
 * picked day. The shared flag isTimeSet records whether a future time was accepted. Done in the
 * menu either sends the number and delivery string on to the recording screen, or returns the
 * string and the scheduled id to the caller. If no time was accepted, Done uses the picked day
 * with the current hour and minute.
 */
package com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.activity.BaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This is the activity, that shows screen to select date for scheduled voice
 * mail
 */

public class ScheduleVoicemailActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Holds the chosen day; onCreate must run initUI before anything reads it, and the Done
	 * handler reads its day, month and year.
	 */
	private DatePicker scheduledDatePicker;
	private TextView testResultTV;
	private TimePickerDialog mTimePicker;
	/**
	 * Set by the Set button to the start of the picked day, then moved forward in place by the
	 * time dialog; the dialog title and the time check both read it.
	 */
	private Date selectedDate;
	/**
	 * Delivery text that is shown on screen and sent on Done; every path that writes it uses the
	 * pattern dd.MM.yyyy HH:mm.
	 */
	private String deliveryDate;
	private String number;
	/**
	 * Chooses the Done path: true returns a result to the caller, while false or a missing extra
	 * opens the recording screen.
	 */
	private boolean isActivityStartedForResult;
	/**
	 * Taken from the extras and passed back unchanged in the result intent.
	 */
	private long thisScheduledId;
	/**
	 * Becomes true once a later time is picked in the dialog, and false again when the day
	 * changes; until then Done stamps the current time onto the picked day.
	 */
	private boolean isTimeSet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_voicemail);
		
		Bundle extras = getIntent().getExtras();
		// Contact number from the caller, forwarded only on the path that starts the recording
		// screen.
		number = extras.getString("ff_extra_contact_number");
		
		isActivityStartedForResult = extras.getBoolean("ff_is_activity_started_for_result", false);
		thisScheduledId = extras.getLong("ff_extra_contact_id");		
		
		// initUI must come first, because setCurrentDateOnView writes to the TextView and
		// DatePicker that it looks up.
		initUI();
		setCurrentDateOnView();

	}

	private void initUI() {
		scheduledDatePicker = (DatePicker) findViewById(R.id.scheduled_date);
		testResultTV = (TextView) findViewById(R.id.result_tv);
		Button setButton = (Button) findViewById(R.id.setDate);
		setButton.setOnClickListener(this);
		
		// set current date into datepicker
        Calendar today = Calendar.getInstance();
        // init both sets the start date and attaches the change listener; later updateDate calls
        // keep this listener.
        scheduledDatePicker.init(today.get(Calendar.YEAR), 
        		today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 
        		new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Log.d("Scheduler", "setOnClickListener getDate: ");
				// A new day drops any accepted time, so Done stamps the current time onto the new
				// day unless a time is set again.
				isTimeSet = false;
			}
		});
        
				
	}


	// display current date
	public void setCurrentDateOnView() {
 
		// set current date into textview
		
		Calendar c = Calendar.getInstance();
	    int year = c.get(Calendar.YEAR);
	    int month = c.get(Calendar.MONTH);
	    int day = c.get(Calendar.DAY_OF_MONTH);
	
	    int hour = c.get(Calendar.HOUR_OF_DAY);
	    int minute = c.get(Calendar.MINUTE);
	    
	    // Calendar.MONTH counts from zero, hence the +1; day 5, MONTH 2, hour 9 and minute 7 give
	    // "05.03." then the year then " 09:07".
	    deliveryDate = getProperDateFormat(day) + "." + getProperDateFormat(month + 1) + "." 
	    		+ year + " " + getProperDateFormat(hour) + ":" + getProperDateFormat(minute);
	    
		testResultTV.setText(deliveryDate);
 
		// set current date into the datepicker without minDate, keeping its listener
		scheduledDatePicker.updateDate(year, month, day);
	}
 
	/**
	 * Left-pads values below 10 to two digits, so 7 becomes "07" while 12 stays "12"; values of 10
	 * or more pass through unchanged.
	 */
	private String getProperDateFormat(int date) {
		String result = String.valueOf(date);
		if (date < 10) {
			result = "0" + date;
		}
		
		return result;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.schedule_voicemail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success;

		// Done action; both branches below build the same fallback delivery string when no time
		// was accepted.
		if (item.getItemId() == R.id.action_accept_scheduled) {
			if(!isActivityStartedForResult){			
				// open record voice mail activity
				if(!isTimeSet){									//this means that if only date is selected 
					Calendar c = Calendar.getInstance();		//and 'Done' button pressed, then the current time is also added to the date
				    int hour = c.get(Calendar.HOUR_OF_DAY);
				    int minute = c.get(Calendar.MINUTE);
				    deliveryDate = getProperDateFormat(scheduledDatePicker.getDayOfMonth()) + "." +
				    		getProperDateFormat(scheduledDatePicker.getMonth()+1) +"." + 
				    		scheduledDatePicker.getYear() + " " + getProperDateFormat(hour) + ":" + getProperDateFormat(minute);
				}
				
				// The recorder gets the number and delivery string; this screen is not finished,
				// so it stays on the back stack.
				Intent intent = new Intent(this, RecordScheduledVoiceMailActivity.class);
				intent.putExtra("ff_extra_contact_number", number);
				intent.putExtra("ff_extra_delivery_date", deliveryDate);
				startActivity(intent);
				
			}
			else if(isActivityStartedForResult){
				//set result and return to the caller
				if(!isTimeSet){
					Calendar c = Calendar.getInstance();
				    int hour = c.get(Calendar.HOUR_OF_DAY);
				    int minute = c.get(Calendar.MINUTE);
				    deliveryDate = getProperDateFormat(scheduledDatePicker.getDayOfMonth()) + "." +
				    		getProperDateFormat(scheduledDatePicker.getMonth()+1) +"." + 
				    		scheduledDatePicker.getYear() + " " + getProperDateFormat(hour) + ":" + getProperDateFormat(minute);
				}
				// Hands back the delivery string along with the id received in the extras, then
				// closes with RESULT_OK.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ff_extra_delivery_date",deliveryDate);
				returnIntent.putExtra("ff_extra_contact_id",thisScheduledId);
				setResult(RESULT_OK,returnIntent);     
				finish();
			}
			success = true;
		} else {
			// Any other menu item, such as Up, is handled by the base class.
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}


	@Override
	public void onClick(View v) {
				
		if (v.getId() == R.id.setDate) {
			// Builds an unpadded d.M.yyyy string; SimpleDateFormat still parses single-digit day
			// and month against dd.MM.yyyy, giving midnight of that day in the default time zone.
			String dtStart = scheduledDatePicker.getDayOfMonth() + "." + (scheduledDatePicker.getMonth() + 1) + "."  + scheduledDatePicker.getYear();
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
			
			try {
				selectedDate = format.parse(dtStart);
			} catch (ParseException e) {
				e.printStackTrace();
				// If parsing fails, the current moment is used as the base, so the picked time is
				// added to now rather than to midnight.
				selectedDate = new Date();
			}
			
			openTimeDialog();
		}
	}

	private void openTimeDialog(){
		// The dialog opens on the current hour and minute; the last argument selects 24-hour mode.
		Calendar mcurrentTime = Calendar.getInstance();
	    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
	    int minute = mcurrentTime.get(Calendar.MINUTE);
	    mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

	        @Override
	        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
				// The pick is applied only while the dialog's picker is on screen.
				if(timePicker.isShown()){
					Calendar cl;
					
					// Adds the picked time to the midnight base in milliseconds, for example 9:30
					// adds 9*3600000 + 30*60000 = 34200000 ms; the largest pick, 23:59, stays far
					// below int overflow.
					selectedDate.setTime(selectedDate.getTime() + 3600000*selectedHour + 60000*selectedMinute);
					cl = Calendar.getInstance();
					cl.setTime(selectedDate);
					// Only a moment later than now is accepted; only this branch sets isTimeSet
					// and replaces the shown text.
					if(cl.after(Calendar.getInstance())){
						isTimeSet = true;
						deliveryDate = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(selectedDate);
						testResultTV.setText(deliveryDate);
					}
					else{		//in case when user set time earlier than given date. (i.e. if current date is 13 dec and at 15:32 pm he sets delivery date to 13 dec but sets 14:00 pm)
						// On rejection, deliveryDate and isTimeSet keep their previous values.
						Toast.makeText(ScheduleVoicemailActivity.this, getResources().getString(R.string.picked_previous_date), Toast.LENGTH_SHORT).show();
					}
					
				}
	        }
	    }, hour, minute, true);// 24 hour time

		// The negative button only dismisses the dialog, so nothing changes.
		mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE, 
		getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	mTimePicker.dismiss();
		    }
		});
	    
	    // The title shows the picked day in long form, for example weekday, month name, day and
	    // year.
	    mTimePicker.setTitle(new SimpleDateFormat("EEEE, MMMM dd, yyyy").format(selectedDate));
	    mTimePicker.show();	    
	}
}
