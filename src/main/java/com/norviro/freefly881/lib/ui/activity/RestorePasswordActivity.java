/*
 * Asks the server to restore a password. The login name must be non-empty and must look like a
 * phone number or an email address. A RestorePasswordRequest is handed to RestAPIService, and the
 * screen confirms and closes without waiting for a reply.
 */
package com.norviro.freefly881.lib.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.requests.auth.RestorePasswordRequest;

public class RestorePasswordActivity extends ActionBarActivity implements View.OnClickListener{
    private EditText loginNameToRestore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_password);

        // Portrait is locked only when the portrait_only resource is true.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);

        loginNameToRestore = (EditText) findViewById(R.id.emailToRestoreEt);
        findViewById(R.id.restoreButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.restoreButton) {
            String loginName = loginNameToRestore.getText().toString();
            if (TextUtils.isEmpty(loginName)) {
                loginNameToRestore.setError(getResources().getString(R.string.error_is_blank));
            } else if (!Patterns.PHONE.matcher(loginName).matches() && !Patterns.EMAIL_ADDRESS.matcher(loginName).matches()) {
                loginNameToRestore.setError(getResources().getString(R.string.error_email_not_valid));
            } else {
                restorePassword(loginName);
            }
        }
    }

    private void restorePassword(String loginName) {
        // No receiver extra is attached, so this activity never learns the outcome and shows the
        // toast regardless.
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, RestAPIService.class);
        intent.putExtra("request", new RestorePasswordRequest(loginName));
        startService(intent);

        Toast.makeText(this, R.string.done, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen instead of navigating to a parent.
                finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }
}
