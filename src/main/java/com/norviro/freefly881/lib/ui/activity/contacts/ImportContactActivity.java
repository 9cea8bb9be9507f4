/*
 * Shows the import-contacts fragment and uses an ActivityTransAction built around this activity as
 * the fragment navigation listener.
 */
package com.norviro.freefly881.lib.ui.activity.contacts;

import android.os.Bundle;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.activity.BaseActivity;
import com.norviro.freefly881.lib.ui.fragment.contacts.ImportContactFragment;
import com.norviro.freefly881.lib.ui.fragment.listeners.ActivityTransAction;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;

public class ImportContactActivity extends BaseActivity {

    private ActivityTransAction transAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        getFragmentManager().beginTransaction().replace(R.id.fragment, new ImportContactFragment()).commit();
        transAction = new ActivityTransAction(this);
    }

    /**
     * The listener is registered on every resume, not once in onCreate, so it is handed back to
     * FragmentTransAction each time this screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FragmentTransAction.setTransAction(transAction);
    }

}
