/*
 * Displays the fragment that FragmentTransAction.getLastFragment returns, if it is a contact
 * details fragment, without reading anything from the intent.
 */
package com.norviro.freefly881.lib.ui.activity.contacts;

import android.app.Fragment;
import android.os.Bundle;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.activity.BaseActivity;
import com.norviro.freefly881.lib.ui.fragment.contacts.ContactDetailsFragment;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;

public class ContactDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        Fragment fragment = FragmentTransAction.getLastFragment();
        // A null or differently typed last fragment fails this check, and the frame stays empty.
        if (fragment instanceof ContactDetailsFragment) {
            getFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
        }
    }

}
