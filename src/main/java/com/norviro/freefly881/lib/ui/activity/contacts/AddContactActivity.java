/*
 * Shows the add-contact fragment full-screen and serves as the fragment navigation listener. A
 * close request finishes the activity, and a request to open contact details starts a separate
 * details activity. The listener is built once in onCreate and handed to FragmentTransAction on
 * every resume.
 */
package com.norviro.freefly881.lib.ui.activity.contacts;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.activity.BaseActivity;
import com.norviro.freefly881.lib.ui.fragment.contacts.AddContactFragment;
import com.norviro.freefly881.lib.ui.fragment.contacts.ContactDetailsFragment;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;

public class AddContactActivity extends BaseActivity {

    private FragmentTransAction.TransActionInterface transAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        getFragmentManager().beginTransaction().replace(R.id.fragment, new AddContactFragment()).commit();
        // Only ContactDetailsFragment requests lead anywhere; openFragment ignores any other
        // fragment type. The intent carries no extras, so ContactDetailsActivity has to get the
        // fragment through FragmentTransAction.
        transAction = new FragmentTransAction.TransActionInterface() {
            @Override
            public void removeFragment(Fragment removedFragment) {
                finish();
            }

            @Override
            public void openFragment(Fragment newFragment) {
                if (newFragment instanceof ContactDetailsFragment) {
                    Intent intent = new Intent(AddContactActivity.this, ContactDetailsActivity.class);
                    startActivity(intent);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        FragmentTransAction.setTransAction(transAction);
    }

}
