/*
 * Shows the installed app version and five tappable links: homepage, FAQs, terms, privacy policy
 * and licence agreement. onCreateView inflates the layout and binds the text views in initUi. It
 * then registers this fragment as their click listener, so initUi must run before initListeners.
 * onClick maps the clicked view id to a link string resource and opens it with an ACTION_VIEW
 * intent.
 */
package com.norviro.freefly881.lib.ui.fragment.settings;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norviro.freefly881.lib.R;

/**
 * Fragment to display information about the company.
 */
public class AboutFreeFlyFragment extends Fragment implements View.OnClickListener{

    private TextView versionNumber;
    private TextView freefly881Homepage;
    private TextView faqs;
    private TextView termsAndConditionsTv;
    private TextView privacyPolicyTv;
    private TextView endUserLicenseAgreement;

    public AboutFreeFlyFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_about_free_fly, container, false);

        initUi(view);
        initListeners();

        // The label is the version_number prefix followed by the package's versionName. If the
        // package lookup throws NameNotFoundException, the unknown string is appended instead.
        String versionNameStr;
        try {
            versionNameStr = getResources().getString(R.string.version_number) + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException e) {
            versionNameStr = getResources().getString(R.string.version_number) + getResources().getString(R.string.unknown);
        }
        versionNumber.setText(versionNameStr);

        return view;
    }

    /**
     * Each id must exist in fragment_about_free_fly; otherwise the field stays null and the later
     * setText or setOnClickListener call throws.
     */
    private void initUi(View mainView) {
        versionNumber = (TextView) mainView.findViewById(R.id.versionNumberTv);
        freefly881Homepage = (TextView) mainView.findViewById(R.id.freefly881Homepage);
        faqs = (TextView) mainView.findViewById(R.id.faqs);
        termsAndConditionsTv = (TextView) mainView.findViewById(R.id.termsAndConditionsTv);
        privacyPolicyTv = (TextView) mainView.findViewById(R.id.privacyPolicyTv);
        endUserLicenseAgreement = (TextView) mainView.findViewById(R.id.endUserLicenseAgreement);
    }

    /**
     * versionNumber gets no listener, so tapping the version text does nothing.
     */
    private void initListeners() {
        freefly881Homepage.setOnClickListener(this);
        faqs.setOnClickListener(this);
        termsAndConditionsTv.setOnClickListener(this);
        privacyPolicyTv.setOnClickListener(this);
        endUserLicenseAgreement.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each branch builds a view intent from one link resource and hands it to startActivity.
        // An id that matches no branch is ignored.
        int viewId = view.getId();

        if(viewId == R.id.freefly881Homepage) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.freefly881_homepage_link)));
            startActivity(myIntent);

        } else if(viewId == R.id.faqs) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faqs_link)));
            startActivity(myIntent);

        } else if(viewId == R.id.termsAndConditionsTv) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_of_service_link)));
            startActivity(myIntent);

        } else if(viewId == R.id.privacyPolicyTv) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_link)));
            startActivity(myIntent);

        } else if(viewId == R.id.endUserLicenseAgreement) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.end_user_licence_agreement_link)));
            startActivity(myIntent);
        }
    }
}
