/*
 * Shows the device phone book as a checkable, filterable list, imports the checked contacts who
 * already use the service, and invites the rest by email or SMS. On a fresh start onCreateView
 * builds the adapter over contactsList and setContactList runs ContactBookLoader.
 * onPhoneBookGrabbed then fills the list, and syncDataWithServer asks RestAPIService which numbers
 * and emails belong to the service, flagging the matching contacts. The import menu item either
 * imports at once or opens an invite dialog, and onReceiveResult starts the contacts sync and the
 * per-contact download. The screen orientation is frozen around each long step and restored from
 * defScreenOrientation.
 */
package com.norviro.freefly881.lib.ui.fragment.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.gson.results.Emails3NumbersResult;
import com.norviro.freefly881.lib.data.model.PhoneBookContact;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.contacts.CheckNumbers3EmailsRequest;
import com.norviro.freefly881.lib.net.requests.contacts.ImportContactsRequest;
import com.norviro.freefly881.lib.services.DownloadContactInfoService;
import com.norviro.freefly881.lib.ui.ContactsBaseAdapter;
import com.norviro.freefly881.lib.ui.fragment.keys.ImportContactKeys;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.ui.loaders.ContactBookLoader;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.ImportContactUtils;
import com.norviro.freefly881.lib.utils.SyncUtil;
import com.norviro.freefly881.lib.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as its own tab listener, click listener, adapter check callback, REST result receiver for
 * the import request and phone book listener, so all of these callbacks share the fields below.
 */
public class ImportContactFragment extends Fragment
        implements ActionBar.TabListener,
        ContactsBaseAdapter.ChangeCheckItemsInterface,
        View.OnClickListener,
        RestAPIResultReceiver.Receiver,
        ContactBookLoader.OnPhoneBookGrabbedListener {

    private static final String TAG = ImportContactFragment.class.getSimpleName();
    /**
     * Holds the requested orientation saved before the screen is frozen. It stays -1 until the
     * first freeze and is overwritten by every later freeze, so it always holds the value from the
     * most recent one.
     */
    private int defScreenOrientation = -1;

    /**
     * These are the inline tab views. When the layout hides allView, action bar tabs replace them
     * (see initListeners).
     */
    private View allView;
    private View freeflyOnlyView;
    private View nonFreeflyOnlyView;

    private CheckBox contactAllCheckBox;

    /**
     * The adapter gets this list object by reference. It is swapped for the saved copy before the
     * adapter is built, and onPhoneBookGrabbed later fills it in place so the adapter sees the new
     * items.
     */
    private ArrayList<PhoneBookContact> contactsList = new ArrayList<PhoneBookContact>();

    private ProgressDialog progress;
    /**
     * Set only when contactsList comes from saved state, which skips reading the phone book again.
     */
    private boolean wasContactListLoaded;

    private ContactsBaseAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Receiver for the current RestAPIService request. Each import and each server check replaces
     * it.
     */
    private RestAPIResultReceiver mReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list saved under "list" must be restored before the adapter is created, because the
        // adapter receives this exact list object.
        if (savedInstanceState != null) {
            contactsList = (ArrayList<PhoneBookContact>) savedInstanceState.getSerializable("list");
            wasContactListLoaded = true;
        }
        View view = inflater.inflate(R.layout.fragment_import_contacts, container, false);
        adapter = new ContactsBaseAdapter(getActivity(), contactsList, this);
        initUi(view);
        initListeners();
        // A fresh start loads the phone book. A restored list only refreshes the adapter through
        // both of its notify methods.
        if (!wasContactListLoaded) {
            setContactList();
        } else {
            adapter.notifyDataSetChanged();
            adapter.notifyDataSetChangedByNewObjects();
        }
        return view;
    }

    private void initUi(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        allView = view.findViewById(R.id.all_tab_tv);
        freeflyOnlyView = view.findViewById(R.id.freefly_only_tab_tv);
        nonFreeflyOnlyView = view.findViewById(R.id.non_freefly_only_tab_tv);
        StickyListHeadersListView listView = (StickyListHeadersListView) view.findViewById(R.id.sticky_list_view);
        listView.setAreHeadersSticky(false);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(false);
        listView.setVerticalScrollBarEnabled(true);
        // The select-all row is added as a list header, so it scrolls with the contacts. Its check
        // box gets its listener in initListeners.
        View selectAllView = getActivity().getLayoutInflater().inflate(R.layout.select_all_layout, null);
        contactAllCheckBox = (CheckBox) selectAllView.findViewById(R.id.selectAllBox);
        listView.addHeaderView(selectAllView);
        listView.setAdapter(adapter);
    }

    private void initListeners() {
        contactAllCheckBox.setOnClickListener(this);
        // The layout decides the tab style. Visible inline tab views are handled by onClick;
        // otherwise setupTabs adds action bar tabs that report through onTabSelected.
        if (allView.getVisibility() != View.GONE) {
            allView.setOnClickListener(this);
            freeflyOnlyView.setOnClickListener(this);
            nonFreeflyOnlyView.setOnClickListener(this);
        } else {
            setupTabs();
        }
        // Pull to refresh only hides the spinner after one second and reloads no data.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });
    }


    /**
     * Saves and freezes the orientation, shows a progress dialog the user cannot cancel, and
     * starts the phone book loader. onPhoneBookGrabbed later dismisses the dialog and restores the
     * orientation.
     */
    private void setContactList() {
        defScreenOrientation = getActivity().getRequestedOrientation();
        Util.freezeScreenOrientation(getActivity());
        progress = new ProgressDialog(getActivity());
        progress.setMessage(getResources().getString(R.string.load_contact_from_book_title));
        progress.setCancelable(false);
        progress.show();
        ContactBookLoader loader = new ContactBookLoader(getActivity());
        loader.setOnPhoneBookGrabbedListener(this);
        // restartLoader discards any earlier load with id 0, so the phone book is always read
        // again here.
        getLoaderManager().restartLoader(0, null, loader);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the loaded contacts lets onCreateView rebuild the screen without reading the
        // phone book again.
        outState.putSerializable("list", contactsList);


    }

    /**
     * Switches the action bar to tab navigation with three tabs tagged 0, 1 and 2, in the order
     * all, freefly only, non-freefly only. onTabSelected passes the tag straight to the adapter as
     * its tab key.
     */
    private void setupTabs() {
        Log.d("Tovrin", "setupTabs");
        Resources res = getResources();
        String[] tabs = {res.getString(R.string.all), res.getString(R.string.freefly881_only), res.getString(R.string.non_freefly881_only)};
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i = 0; i < tabs.length; i++) {
            actionBar.addTab(actionBar.newTab()
                            .setText(tabs[i])
                            .setTag(i)
                            .setTabListener(this)
            );
        }
    }

    /**
     * The adapter calls this to set the header check box. setChecked does not fire the box's click
     * listener, so this cannot loop back into setAllContactsChecked.
     */
    @Override
    public void updateCheckAllView(boolean isChecked) {
        contactAllCheckBox.setChecked(isChecked);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The click has already toggled the box, so its new state is applied to every contact
        // through the adapter.
        if (viewId == R.id.selectAllBox) {
            adapter.setAllContactsChecked(((CheckBox) v).isChecked());
        } else if (viewId == R.id.all_tab_tv) {
            allView.setBackgroundResource(R.drawable.bg_tab_selected);
            freeflyOnlyView.setBackgroundResource(R.drawable.bg_tab_unselected);
            nonFreeflyOnlyView.setBackgroundResource(R.drawable.bg_tab_unselected);
            adapter.setCurrentObjectsByTabKey(ImportContactKeys.KEY_ALL);
        } else if (viewId == R.id.freefly_only_tab_tv) {
            allView.setBackgroundResource(R.drawable.bg_tab_unselected);
            freeflyOnlyView.setBackgroundResource(R.drawable.bg_tab_selected);
            nonFreeflyOnlyView.setBackgroundResource(R.drawable.bg_tab_unselected);
            adapter.setCurrentObjectsByTabKey(ImportContactKeys.KEY_FREEFLY);
        } else if (viewId == R.id.non_freefly_only_tab_tv) {
            allView.setBackgroundResource(R.drawable.bg_tab_unselected);
            freeflyOnlyView.setBackgroundResource(R.drawable.bg_tab_unselected);
            nonFreeflyOnlyView.setBackgroundResource(R.drawable.bg_tab_selected);
            adapter.setCurrentObjectsByTabKey(ImportContactKeys.KEY_NON_FREEFLY);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.import_contact, menu);
        MenuItem searchEditText = menu.findItem(R.id.searchImportContacts);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchEditText);

        Log.d("Tovrin", "searchView: " + searchView);

        // Looks up the search view's inner text field by resource name and sets its text to black.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, searchView.getContext().getPackageCodePath());
        TextView textView = (TextView) searchView.findViewById(id);
        textView.setTextColor(Color.BLACK);

        searchView.setQueryHint(getResources().getString(R.string.search_contacts));
        // Each keystroke refilters the adapter. Returning false keeps the default handling, and
        // submitting does nothing extra.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(TAG, "onQueryTextChange: " + newText);
                adapter.getFilter().filter(newText);
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering for the options menu makes onCreateOptionsMenu and onOptionsItemSelected run
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (itemId == R.id.importContacts) {
            // import contacts
            if (!adapter.havenNonFreeFlyContacts()) {
                // When the adapter reports no non-freefly contacts, there is no one to invite, so
                // the import starts at once without the dialog.
                importContacts();
                return super.onOptionsItemSelected(item);
            }
            // The checked freefly contacts are imported once the invite is sent; the import's
            // result starts the contacts sync.
            final boolean importToo = adapter.getCheckedFreeFlyContactsNumbers().length != 0
                    || adapter.getCheckedFreeFlyContactsEmails().length != 0;
            //send sms/email dialog
            showSmsOrEmailDialog(new View.OnClickListener() { //callback for email click
                        @Override
                        public void onClick(View v) {
                            // The import runs only if the email chooser was opened and at least
                            // one freefly number or email is checked. For example, 21 checked
                            // non-freefly emails make sendInviteEmail return false, so nothing is
                            // imported.
                            if (sendInviteEmail() && importToo) {
                                importContacts();
                            }
                        }
                    }
                    , new View.OnClickListener() { //callback for sms click
                        @Override
                        public void onClick(View v) {
                            // Same rule as the email path. sendInviteSms returns false only when
                            // more than 20 numbers are checked.
                            if (sendInviteSms() && importToo) {
                                importContacts();
                            }
                        }
                    });
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Sends the checked freefly numbers and emails to RestAPIService as one ImportContactsRequest.
     * It returns true only when the service was started, and the result arrives in
     * onReceiveResult.
     */
    private boolean importContacts() {
        boolean isStarted = false;

        String[] freeFlyNumbers = adapter.getCheckedFreeFlyContactsNumbers();
        String[] freeflyEmails = adapter.getCheckedFreeFlyContactsEmails();

        // If either array holds more than 20 entries, the import stops with a toast. For example,
        // 21 numbers and 3 emails are rejected. This check applies only when both arrays are
        // non-null.
        if ((freeFlyNumbers != null && freeflyEmails != null) && (freeFlyNumbers.length > 20 || freeflyEmails.length > 20)) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.select_max_20_per_import),
                    Toast.LENGTH_SHORT).show();
            return isStarted;
        }

        // Two empty arrays show the nothing-checked toast.
        if ((freeFlyNumbers != null && freeFlyNumbers.length == 0)
                && (freeflyEmails != null && freeflyEmails.length == 0)) {
            Toast.makeText(getActivity(), R.string.no_checked_contacts_to_import, Toast.LENGTH_SHORT)
                    .show();
            return isStarted;
        }

        // Returns without a toast when nothing is left to send, which also covers a null array
        // that the checks above skip.
        if((freeFlyNumbers == null || freeFlyNumbers.length == 0) &&  (freeflyEmails == null || freeflyEmails.length == 0)){
            return isStarted;
        }

        // A Handler created on the calling thread makes the receiver deliver onReceiveResult on
        // that same thread.
        mReceiver = new RestAPIResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        final Intent intent = new Intent(Intent.ACTION_SYNC,
                null, getActivity(), RestAPIService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("request", new ImportContactsRequest(freeFlyNumbers, freeflyEmails));
        // The orientation stays frozen until onReceiveResult. Both the STATUS_FINISHED branch and
        // the STATUS_ERROR branch restore it.
        defScreenOrientation = getActivity().getRequestedOrientation();
        Util.freezeScreenOrientation(getActivity());
        getActivity().startService(intent);
        isStarted = true;
        return isStarted;
    }


    /**
     * Opens a chooser for one email addressed to all checked non-freefly emails. It returns true
     * once the chooser has started, and false with a toast when more than 20 are checked.
     */
    private boolean sendInviteEmail() {
        boolean isStarted = false;

        String[] emails = adapter.getCheckedNonFreeFlyContactsEmails();

        if ((emails != null && emails.length > 20)) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.select_max_20_per_import),
                    Toast.LENGTH_SHORT).show();
            return isStarted;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.send_invite_email_title));
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.send_invite_text));
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_invite_email)));
        isStarted = true;
        return isStarted;
    }

    /**
     * Builds one smsto URI holding all checked non-freefly numbers. It returns true whether or not
     * an SMS app was found, so the caller's import still runs on a device without SMS.
     */
    private boolean sendInviteSms() {
        boolean isStarted = false;

        List<String> numbers = adapter.getCheckedNonFreeFlyContactsNumbers();
        if ((numbers != null && numbers.size() > 20)) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.select_max_20_per_import),
                    Toast.LENGTH_SHORT).show();
            return isStarted;
        }
        // Each number gets a trailing semicolon, so the numbers 111 and 222 become smsto:111;222;.
        String toNumber = "";
        for (String number : numbers) {
            number = number + ";";
            toNumber = toNumber + number;
        }
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + toNumber));
        sms.putExtra("sms_body", getResources().getString(R.string.send_invite_text));

        // resolveActivity checks first that some app handles the intent, because startActivity
        // would throw if none did.
        if (sms.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(sms);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.device_doesnt_support_sms), Toast.LENGTH_SHORT).show();
        }
        isStarted = true;
        return isStarted;
    }

    /**
     * Builds a dialog in code with an Email row above an SMS row. Each row runs its callback and
     * then dismisses the dialog.
     */
    private void showSmsOrEmailDialog(View.OnClickListener emailClickListener, View.OnClickListener smsClickListener) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(getResources().getString(R.string.send_invite_dialog_title));
        LinearLayout.LayoutParams dialogLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout dialogLayout = new LinearLayout(getActivity());
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setLayoutParams(dialogLayoutParams);
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView emailTextView = new TextView(getActivity());
        emailTextView.setText(R.string.email);
        emailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailClickListener.onClick(v);
                dialog.dismiss();
            }
        });
        // The text size of 25 is in scaled pixels, while the padding of 20 is in raw pixels.
        emailTextView.setTextSize(25);
        emailTextView.setGravity(Gravity.CENTER);
        emailTextView.setPadding(20, 20, 20, 20);
        dialogLayout.addView(emailTextView, textViewLayoutParams);


        TextView smsTextView = new TextView(getActivity());
        smsTextView.setText(R.string.sms);
        smsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smsClickListener.onClick(v);
                dialog.dismiss();
            }
        });
        smsTextView.setTextSize(25);
        smsTextView.setGravity(Gravity.CENTER);
        smsTextView.setPadding(20, 20, 20, 20);
        dialogLayout.addView(smsTextView, textViewLayoutParams);

        dialog.setContentView(dialogLayout);
        dialog.show();
    }

    /**
     * Action bar tabs pass their integer tag (0, 1 or 2 from setupTabs) to the adapter as its tab
     * key.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        adapter.setCurrentObjectsByTabKey((Integer) tab.getTag());
    }

    /**
     * Selection alone sets the filter, so unselect and reselect need no handling.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    /**
     * Handles only the import request. The server check in syncDataWithServer uses its own
     * anonymous receiver.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            // The STATUS_ERROR branch reads a ServerException from "ff_extra_server_exception".
            case RestAPIService.STATUS_FINISHED:
                Log.d(TAG, "onReceiveResult STATUS_FINISHED");

                Activity importFragmentActivity = getActivity();
                // The contacts sync starts even when the fragment is detached. The toast, the
                // download and the orientation restore need the activity, so they are skipped
                // without it.
                SyncUtil.startSyncContacts();
                if (importFragmentActivity != null) {
                    Toast.makeText(importFragmentActivity, R.string.import_complete, Toast.LENGTH_SHORT).show();

                    // The checked freefly numbers are read again from the adapter at this point
                    // rather than kept from the request.
                    String[] numbers = adapter.getCheckedFreeFlyContactsNumbers();
                    downloadContactInfoAndSaveToDB(numbers);

                    getActivity().setRequestedOrientation(defScreenOrientation);
                    FragmentTransAction.removeFragment(null);
                }
                break;
            case RestAPIService.STATUS_ERROR:
                ServerException serverException = (ServerException)
                        resultData.getSerializable("ff_extra_server_exception");

                Activity importContactActivity = getActivity();
                if(importContactActivity != null) {
                    if (serverException != null) {
                        // When no exception was sent, only the error handling is skipped; the
                        // orientation is still restored.
                        DeveloperUtils.handleServerErrorByCode(importContactActivity, serverException.getCode());
                    }
                    importContactActivity.setRequestedOrientation(defScreenOrientation);
                }
                break;
        }
    }

    /**
     * Saves the checked freefly contacts' data locally first, then starts
     * DownloadContactInfoService with the numbers under "ff_extra_contact_numbers".
     */
    private void downloadContactInfoAndSaveToDB(String[] numbers) {
        ImportContactUtils.saveData(getActivity(), adapter.getCheckedFreeFlyContactsData());
        Intent downloadIntent = new Intent(getActivity(), DownloadContactInfoService.class);
        downloadIntent.putExtra("ff_extra_contact_numbers", numbers);
        getActivity().startService(downloadIntent);
    }

    @Override
    public void onPhoneBookGrabbed(ArrayList<PhoneBookContact> contacts) {
        // Appending in place keeps the adapter on the same list object. It must happen before the
        // server check, which reads contactsList.
        contactsList.addAll(contacts);
        adapter.notifyDataSetChangedByNewObjects();
        progress.dismiss();
        //send numbers to server for sync
        syncDataWithServer();
        // Restores the orientation frozen in setContactList. The server check that was just
        // started does not freeze it again.
        getActivity().setRequestedOrientation(defScreenOrientation);
    }

    /**
     * Collects every number and email in the phone book into one CheckNumbers3EmailsRequest. On
     * success it marks as freefly each contact with a number or email the server returned.
     */
    private void syncDataWithServer(){
        Log.d(TAG, "syncDataWithServer");
        // Overwrites mReceiver. This anonymous receiver handles only the check result, not the
        // import.
        mReceiver = new RestAPIResultReceiver(new Handler());
        mReceiver.setReceiver(new RestAPIResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {

                switch (resultCode) {
                    case RestAPIService.STATUS_FINISHED:
                        Log.e(TAG, "onReceiveResult STATUS_FINISHED");

                        Emails3NumbersResult.Emails3Numbers resultFreeFlyArray = (Emails3NumbersResult.Emails3Numbers)
                                resultData.getSerializable("request_result");

                        //put freefly881 numbers into collection for faster searching
                        String[] resultFreeFlyNumbersArray = resultFreeFlyArray.getNumbers();
                        ArrayList<String> resultFreeFlyNumbersList = new ArrayList<String>(Arrays.asList(resultFreeFlyNumbersArray));
                        String[] resultFreeFlyEmailsArray = resultFreeFlyArray.getEmails();
                        ArrayList<String> resultFreeFlyEmailsList = new ArrayList<String>(Arrays.asList(resultFreeFlyEmailsArray));


                        //iterate thru contact list and set isFreefly field
                        contactLoop:
                        for (PhoneBookContact contact : contactsList) {
                            // looking for FreeFly881 number
                            for (String number : contact.getNumbers()) {
                                // A number match flags the contact and skips to the next contact
                                // through the labelled continue, so emails are searched only when
                                // no number matched. Matching is exact string equality.
                                if (resultFreeFlyNumbersList.contains(number)) {
                                    // Flags are only ever set to true here and never cleared.
                                    contact.setFreeFly(true);
                                    continue contactLoop;
                                }
                            }
                            // looking for FreeFly881 emails
                            if (contact.getEmails() != null) {
                                // This break ends only the email loop, which is enough because it
                                // is the last step for the contact.
                                for (String email : contact.getEmails()) {
                                    if (resultFreeFlyEmailsList.contains(email)) {
                                        contact.setFreeFly(true);
                                        break;
                                    }
                                }
                            }

                        }
                        // Redraws the rows so the new freefly flags show up in the tabs.
                        adapter.notifyDataSetChanged();
                        break;
                    case RestAPIService.STATUS_ERROR:
                        ServerException serverException = (ServerException)
                                resultData.getSerializable("ff_extra_server_exception");

                        if(serverException != null){
                            DeveloperUtils.handleServerErrorByCode(getActivity(), serverException.getCode());
                        }
                        break;
                }
            }
        });

        ArrayList<String> numbers = new ArrayList<String>();
        ArrayList<String> emails = new ArrayList<String>();

        for (PhoneBookContact contact : contactsList) {

            // Null number or email lists are skipped. Duplicates across contacts are sent as they
            // are.
            if (contact.getNumbers() != null) {
                numbers.addAll(contact.getNumbers());
            }
            if (contact.getEmails() != null) {
                emails.addAll(contact.getEmails());
            }
        }

        // With no numbers and no emails, no request is sent and no contact is flagged.
        if(numbers.size() == 0 && emails.size() == 0){
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_SYNC,
                null, getActivity(), RestAPIService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("request", new CheckNumbers3EmailsRequest(numbers, emails));
        // Unlike the import, this request does not freeze the screen orientation.
        getActivity().startService(intent);
    }
}
