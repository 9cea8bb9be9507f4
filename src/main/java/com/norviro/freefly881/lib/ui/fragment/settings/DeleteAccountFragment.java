/*
 * Sends the typed confirmation code to RestAPIService as an account deletion request and reacts to
 * the status callbacks that come back through a result receiver. The screen orientation is frozen
 * while the request runs and restored on success or on error. On success the main activity is
 * started fresh with a logout action.
 */
package com.norviro.freefly881.lib.ui.fragment.settings;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.user.DeleteAccountRequest;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;

public class DeleteAccountFragment extends Fragment implements RestAPIResultReceiver.Receiver {

	private EditText confirmationCodeEt;

	private RestAPIResultReceiver mReceiver;
	private ProgressDialog progress;
	/**
	 * Orientation requested before the request started, restored once a final status arrives. It
	 * is -1 until deleteAccount saves it.
	 */
	private int defScreenOrientation = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_delete_account,
				container, false);

		initUi(view);

		return view;
	}

	private void initUi(View mainView) {
		mainView.findViewById(R.id.confirm_to_delete_account_btn)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteAccount();
					}
				});

		confirmationCodeEt = (EditText) mainView
				.findViewById(R.id.deleteAccountCodeEt);
	}

	private void deleteAccount() {
		String confirmationCode = confirmationCodeEt.getText().toString();

		// A new receiver is made for each attempt. The Handler binds to the calling thread, which
		// is the UI thread for a click, so onReceiveResult runs there.
		mReceiver = new RestAPIResultReceiver(new Handler());
		mReceiver.setReceiver(this);

		Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(),
				RestAPIService.class);
		intent.putExtra("receiver", mReceiver);
		intent.putExtra("request", new DeleteAccountRequest(
				confirmationCode));

		// Saved before freezing, so the value restored later is the one from before the request.
		defScreenOrientation = getActivity().getRequestedOrientation();
		Util.freezeScreenOrientation(getActivity());

		getActivity().startService(intent);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
		case RestAPIService.STATUS_RUNNING: // request in progress
			// An indeterminate dialog with an empty title and message.
			progress = ProgressDialog.show(getActivity(), "", "", true);
			break;
		case RestAPIService.STATUS_FINISHED: // request succeeded
			// The progress dialog is created only by STATUS_RUNNING. Dismissing it here assumes
			// STATUS_RUNNING arrived first.
			progress.dismiss();
			Intent i = new Intent("com.norviro.freefly881.mainactivity.start");
			// CLEAR_TASK together with NEW_TASK starts the activity in a fresh task and drops this
			// screen from the back stack.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("action", "logout");
			startActivity(i);
			getActivity().setRequestedOrientation(defScreenOrientation);
			break;
		case RestAPIService.STATUS_ERROR: // request failed
			progress.dismiss();
			ServerException serverException = (ServerException) resultData
					.getSerializable("ff_extra_server_exception");
			// If the result carries no exception, no error is shown, but the orientation is still
			// restored.
			if (serverException != null) {
				DeveloperUtils.handleServerErrorByCode(getActivity(),
						serverException.getCode());
			}
			getActivity().setRequestedOrientation(defScreenOrientation);
			break;
		default:
			break;
		}
	}
}
