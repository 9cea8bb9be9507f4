package com.norviro.freefly881.lib.ui.fragment;

import android.app.Fragment;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.Util;

import java.io.File;
import java.util.Date;

/**
 * Incoming-call screen, also used for a second line. Button presses are reported as
 * INCOMING_STATE_* codes through IncomingCallStateInterface.
 */
public class IncomingFragment extends Fragment implements View.OnClickListener {

	public final static int INCOMING_STATE_REJECT_CALL = 0;
	public final static int INCOMING_STATE_ANSWER_CALL = 1;
	public final static int INCOMING_STATE_PAUSE_CALL = 2;
	public final static int INCOMING_STATE_HANGUP_CALL = 3;

	private ImageButton decline;
	private ImageButton answerAndReject;
	private ImageButton answerAndHold;
	private long sessionId;
	private String callerNumber;
	private String callerDisplayName;
	private RoundImageLayout contactImageView;
	private TextView contactNameView;
	private TextView contactNumberView;
	private boolean need2Recycle;
	private Date startCallDate;
	private TextView callStatusView;
	private IncomingCallStateInterface listener;
	private boolean isHolded;

	/**
	 * The system re-creates a fragment with this constructor when its activity is re-created.
	 */
	public IncomingFragment() {
	}

	public IncomingFragment(long sessionId, String callerNumber, String callerDisplayName) {
		this.sessionId = sessionId;
		this.callerNumber = callerNumber;
		this.callerDisplayName = callerDisplayName;
		// The call start time is taken when the fragment is constructed, not when its view is
		// shown.
		startCallDate = new Date();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_incoming_call, container, false);

		decline = (ImageButton) rootView.findViewById(R.id.stop_incoming_call);
		decline.setOnClickListener(this);

		answerAndReject = (ImageButton) rootView.findViewById(R.id.answer_incoming_call);
		answerAndReject.setOnClickListener(this);

		answerAndHold = (ImageButton) rootView.findViewById(R.id.pause_incoming_call);
		answerAndHold.setOnClickListener(this);

		contactImageView = (RoundImageLayout) rootView.findViewById(R.id.contact_incoming_call_image);
		contactNameView = (TextView) rootView.findViewById(R.id.textView2);
		contactNumberView = (TextView) rootView.findViewById(R.id.textView3);
		callStatusView = (TextView) rootView.findViewById(R.id.textView);

		fillData();
		return rootView;
	}

	public void setOnIncomingCallStateListener(IncomingCallStateInterface listener) {
		this.listener = listener;
	}

	/**
	 * Decline also stops both second-line tone generators and clears the second-line flag. Once
	 * the screen is in held mode, decline is reported as hangup instead of reject.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.stop_incoming_call) {
			FreeFlyApplication.getInstance().getSipService().stop2dLineSilentToneGenerator();
			FreeFlyApplication.getInstance().getSipService().stop2dLineLoudToneGenerator();
			FreeFlyApplication.getInstance().getSipService().setSecondLineCalling(false);

			if (isHolded) {
				setNewStateToListener(INCOMING_STATE_HANGUP_CALL);
			} else {
				setNewStateToListener(INCOMING_STATE_REJECT_CALL);
			}
		} else if (viewId == R.id.answer_incoming_call) {
			setNewStateToListener(INCOMING_STATE_ANSWER_CALL);
		} else if (viewId == R.id.pause_incoming_call) {
			setNewStateToListener(INCOMING_STATE_PAUSE_CALL);
		}
	}

	/**
	 * With no listener set, button presses are dropped.
	 */
	private void setNewStateToListener(int incomingCallState) {
		if (listener != null) {
			listener.newIncomingCallState(incomingCallState);
		}
	}

	/**
	 * With a number, the display name is replaced by the contact's first and last name, or by an
	 * empty string when no contact matches. Without a number, the name passed to the constructor
	 * is kept.
	 */
	private void fillData() {
		if (callerNumber != null) {
			ContentResolver resolver = getActivity().getContentResolver();
			String[] projection = {
					"firstName",
					"lastName",
					"number" };

			String where = "number=?";
			String[] selectionArgs = {callerNumber};
			Cursor c = resolver.query(ContactsProvider.URI, projection, where, selectionArgs, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				callerDisplayName = c.getString(c.getColumnIndex("firstName")) + " " + c.getString(c.getColumnIndex("lastName"));
			} else {
				callerDisplayName = "";
			}

			File newFile = Util.getContactAvatarPath(callerNumber);
			Uri imageUri = Uri.fromFile(newFile);
			contactImageView.getImageView().setImageURI(imageUri);
			contactImageView.setText(Util.getAvatarNameByName(callerDisplayName, true));

			need2Recycle = true;
		}
		contactNumberView.setText(callerNumber);
		contactNameView.setText(callerDisplayName);

	}

	public String getCallerNumber() {
		return callerNumber;
	}

	public String getCallerDisplayName() {
		return callerDisplayName;
	}

	public Date getStartCallDate() {
		return startCallDate;
	}

	/**
	 * Switches the screen to held-call display: the answer buttons are hidden and caller data
	 * reloaded. The views must already exist, so this can only run after onCreateView.
	 */
	public void updateCallerNumber(String callNumber) {
		callerNumber = callNumber;
		((View) answerAndReject.getParent()).setVisibility(View.INVISIBLE);
		((View) answerAndHold.getParent()).setVisibility(View.INVISIBLE);
		fillData();
		// From here on, decline reports INCOMING_STATE_HANGUP_CALL.
		isHolded = true;
		callStatusView.setText(getString(R.string.hold_call));
	}

	public void setPauseButtonVisibility(boolean visible) {
		((View) answerAndHold.getParent()).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public interface IncomingCallStateInterface {
		void newIncomingCallState(int state);
	}
	public boolean inSecondLineHolded() {
		return isHolded;
	}
}
