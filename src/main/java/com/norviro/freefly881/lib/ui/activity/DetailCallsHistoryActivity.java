/*
 * Hosts the call-history detail screen in a single frame layout and sends its fragment navigation
 * on to other activities. On creation it shows the fragment last recorded by FragmentTransAction,
 * but only if that fragment is a DetailCallsHistoryFragment. It also builds a callback that
 * finishes this activity on remove and, on open, launches ContactDetailsActivity or
 * ClearHistoryActivity.
 */
package com.norviro.freefly881.lib.ui.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.activity.contacts.ContactDetailsActivity;
import com.norviro.freefly881.lib.ui.activity.settings.ClearHistoryActivity;
import com.norviro.freefly881.lib.ui.fragment.contacts.ContactDetailsFragment;
import com.norviro.freefly881.lib.ui.fragment.contacts.DetailCallsHistoryFragment;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.ui.fragment.settings.ClearHistoryFragment;

public class DetailCallsHistoryActivity extends BaseActivity {

    private FragmentTransAction.TransActionInterface transAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        Fragment fragment = FragmentTransAction.getLastFragment();

        // Any other kind of last fragment is ignored, so the frame stays empty.
        if (fragment instanceof DetailCallsHistoryFragment){
            getFragmentManager().beginTransaction().replace(R.id.fragment,
                    fragment).commit();
        }

        transAction = new FragmentTransAction.TransActionInterface() {
            @Override
            public void removeFragment(Fragment fragment) {
                finish();
            }

            @Override
            public void openFragment(Fragment fragment) {
                // Fragments of any other type are ignored here, so opening them starts nothing.
                if (fragment instanceof ContactDetailsFragment){
                    startActivity(new Intent(DetailCallsHistoryActivity.this, ContactDetailsActivity.class));
                } else if (fragment instanceof ClearHistoryFragment){
                    startActivity(new Intent(DetailCallsHistoryActivity.this, ClearHistoryActivity.class));
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is installed on every resume, so this activity takes over navigation again
        // after returning from an activity it started.
        FragmentTransAction.setTransAction(transAction);
    }
}
