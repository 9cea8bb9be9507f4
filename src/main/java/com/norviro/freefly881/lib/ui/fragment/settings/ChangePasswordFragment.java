/*
 * Lets the user change the account password: three fields are checked locally, then a change
 * request goes to RestAPIService with a result receiver pointing back at this fragment. While the
 * request runs, the screen orientation is frozen and a progress dialog is shown. The reply either
 * stores the new password locally and closes the screen, or reports the server error, restores the
 * orientation and allows another try. isRequestSent and defScreenOrientation carry state from
 * changePassword to onReceiveResult.
 */
package com.norviro.freefly881.lib.ui.fragment.settings;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.user.ChangePasswordRequest;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;

public class ChangePasswordFragment extends Fragment implements RestAPIResultReceiver.Receiver {

    private ProgressDialog progress;
    private EditText currentInputPass;
    private EditText newInputPass;
    private EditText confirmInputNewPass;
    private String currentPassword;
    /**
     * Stays -1 until a request saves the activity's requested orientation here, to be restored
     * when the reply arrives.
     */
    private int defScreenOrientation = -1;
    /**
     * True from sending a request until its reply, so a second tap meanwhile sends nothing.
     */
    private boolean isRequestSent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        initUi(view);
        getCurrentPass();
        return view;
    }

    private void initUi(View view) {
        currentInputPass = (EditText) view.findViewById(R.id.current_password);
        newInputPass = (EditText) view.findViewById(R.id.new_password);
        confirmInputNewPass = (EditText) view.findViewById(R.id.confirm_new_password);
    }

    private void getCurrentPass() {
        // Loads the stored password into currentPassword; the log line records only that it was
        // loaded.
        currentPassword = Util.getPassword(getActivity());
        Log.d("ChangePasswordActivity", "current password loaded");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.change_password, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId == R.id.change_password) {
            changePassword();
        } else if (itemId == android.R.id.home) {
            getActivity().onBackPressed();
        } else {
            // Only unhandled items go to the superclass; the two handled ones report true.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this onCreateOptionsMenu is not called and the change action never appears.
        setHasOptionsMenu(true);
    }

    private void changePassword() {
        if (isRequestSent) {
            return;
        }
        // Every field is checked before returning so all errors show together; each needs 4 to 20
        // characters, so a 3-character new password gets the small-length error and a 21-character
        // one the large-length error.
        boolean shouldReturn = false;
        String currentInputPassStr = currentInputPass.getText().toString();
        String newPasswordStr = newInputPass.getText().toString();
        String confirmNewPassStr = confirmInputNewPass.getText().toString();
        if (currentInputPass.length() < 4) {
            currentInputPass.setError(getResources().getString(R.string.error_password_small_length));
            shouldReturn = true;
        } else if (currentInputPass.length() > 20) {
            currentInputPass.setError(getResources().getString(R.string.error_password_large_length));
            shouldReturn = true;
        }
        if (newPasswordStr.length() < 4) {
            newInputPass.setError(getResources().getString(R.string.error_password_small_length));
            shouldReturn = true;
        } else if (newPasswordStr.length() > 20) {
            newInputPass.setError(getResources().getString(R.string.error_password_large_length));
            shouldReturn = true;
        }
        if (confirmInputNewPass.length() < 4) {
            confirmInputNewPass.setError(getResources().getString(R.string.error_password_small_length));
            shouldReturn = true;
        } else if (confirmInputNewPass.length() > 20) {
            confirmInputNewPass.setError(getResources().getString(R.string.error_password_large_length));
            shouldReturn = true;
        }

        if (shouldReturn) {
            return;
        }

        // The match is only checked once all lengths pass; the current password is not compared
        // with the stored one here.
        if (!newPasswordStr.equals(confirmNewPassStr)) {
            Toast.makeText(getActivity(), R.string.your_new_passwords_do_not_match, Toast.LENGTH_SHORT).show();
            return;
        }
        // The receiver posts results through a Handler created on this thread, so onReceiveResult
        // runs on the UI thread.
        RestAPIResultReceiver receiver = new RestAPIResultReceiver(new Handler());
        receiver.setReceiver(ChangePasswordFragment.this);

        Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), RestAPIService.class);
        intent.putExtra("receiver", receiver);
        intent.putExtra("request",
                new ChangePasswordRequest(currentInputPassStr, newPasswordStr));

        // The current orientation is saved before freezing so the reply can put it back.
        defScreenOrientation = getActivity().getRequestedOrientation();
        Util.freezeScreenOrientation(getActivity());

        // Set before startService so any further tap is rejected until the reply.
        isRequestSent = true;
        getActivity().startService(intent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // STATUS_RUNNING creates the progress dialog that STATUS_FINISHED and STATUS_ERROR dismiss,
        // so those cases rely on STATUS_RUNNING arriving first. Other codes are ignored and leave
        // the orientation unchanged.
        switch (resultCode) {
            case RestAPIService.STATUS_RUNNING:
                progress = ProgressDialog.show(getActivity(), "", "", true);
                break;
            case RestAPIService.STATUS_FINISHED:
                progress.dismiss();
                // Stores the new password as read from the field at reply time; isRequestSent
                // stays true because the fragment is removed next.
                Util.setPassword(getActivity(), newInputPass.getText().toString());
                Toast.makeText(getActivity(), R.string.change_pass_correct, Toast.LENGTH_SHORT).show();
                FragmentTransAction.removeFragment(this);
                getActivity().setRequestedOrientation(defScreenOrientation);
                break;
            case RestAPIService.STATUS_ERROR:
                progress.dismiss();
                // The error detail is optional; with no exception extra the dialog just closes
                // without a message.
                ServerException serverException = (ServerException) resultData.getSerializable("ff_extra_server_exception");
                if (serverException != null) {
                    DeveloperUtils.handleServerErrorByCode(getActivity(), serverException.getCode());
                }
                getActivity().setRequestedOrientation(defScreenOrientation);
                isRequestSent = false;
                break;
        }
    }

}
