/*
 * Routes fragment transaction requests to activities. Removing a fragment finishes the wrapped
 * activity. Opening one of the two add-contact fragments starts the matching activity instead of
 * showing the fragment itself. FragmentTransAction forwards calls here once this object is
 * installed through setTransAction.
 */
package com.norviro.freefly881.lib.ui.fragment.listeners;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.norviro.freefly881.lib.ui.activity.settings.AddNewContactToBlackListActivity;
import com.norviro.freefly881.lib.ui.activity.settings.AddNewContactToCallRecordingsActivity;
import com.norviro.freefly881.lib.ui.fragment.settings.AddNewContactToBlackListFragment;
import com.norviro.freefly881.lib.ui.fragment.settings.AddNewContactToCallRecordingsFragment;

/**
 * Activity transaction action.
 */
public class ActivityTransAction implements FragmentTransAction.TransActionInterface {

    private Activity ctx;

    public ActivityTransAction(Activity ctx) {
        this.ctx = ctx;
    }

    @Override
    public void removeFragment(Fragment removedFragment) {
        // Any removal closes the whole activity, whichever fragment is passed in.
        ctx.finish();
    }

    @Override
    public void openFragment(Fragment newFragment) {
        // Only the fragment's type is used and the instance itself is dropped; any other fragment
        // type is ignored.
        if(newFragment instanceof AddNewContactToBlackListFragment) {
            Intent intent = new Intent(ctx, AddNewContactToBlackListActivity.class);
            ctx.startActivity(intent);
        } else if(newFragment instanceof AddNewContactToCallRecordingsFragment) {
            Intent intent = new Intent(ctx, AddNewContactToCallRecordingsActivity.class);
            ctx.startActivity(intent);
        }
    }
}
