/*
 * Shows contact search results as list rows, filling each row's text, avatar and action buttons,
 * and hiding any text or button whose value is empty. Photo URLs arrive separately through
 * addNextPhoto and are matched to contacts by list position, so the nth photo belongs to the nth
 * contact. The Context-only constructor, which needs an Activity, starts a loader over the country
 * table and keeps a map from server country id to name for building address lines. One click
 * handler serves every row button, opening a details fragment, a call dialog, a mail chooser or a
 * browser.
 */
package com.norviro.freefly881.lib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.gson.results.Contact;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.CountryProvider;
import com.norviro.freefly881.lib.ui.fragment.contacts.ContactDetailsFragment;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SearchContactsAdapter extends ArrayAdapter<Contact> implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {


    /**
     * Columns fetched by the country loader; initCountryMap reads serverId and name by column
     * name, not by position.
     */
    private static final String[] COUNTRY_PROJECTION = new String[]{
            "_id",
            "name",
            "code",
            "phoneCode",
            "serverId"
    };

    /**
     * setIntentExtraByContactState reads only column 0, the local row id, from this projection.
     */
    private static final String[] CONTACTS_PROJECTION = new String[]{
            "_id",
            "serverId"
    };

    /**
     * Photo URLs in arrival order; entry i is shown for the contact at position i, and rows past
     * the end get a null URL, which the image options turn into the stub drawable.
     */
    private ArrayList<String> images;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Reads the row position from the view tag and opens the details fragment the same way as the
     * profile branch of onClick.
     */
    private View.OnClickListener openContactDetailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactDetailsFragment cdFragment = new ContactDetailsFragment();
            Bundle bundle = new Bundle();
            int position = (Integer) v.getTag();
            setIntentExtraByContactState(bundle, getItem(position));
            cdFragment.setArguments(bundle);
            FragmentTransAction.openFragment(cdFragment);
        }
    };
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private Context ctx;
    /**
     * Maps Integer server country id to country name; null until onLoadFinished stores a map built
     * from a non-empty cursor.
     */
    private Map countries;

    public SearchContactsAdapter(Context context, List<Contact> objects) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, objects);
        ctx = context;
        inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The same stub drawable is shown while loading, for a null or empty URL, and on failure,
        // so rows without a photo still show a placeholder.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.contact_image_stub)
                .showImageForEmptyUri(R.drawable.contact_image_stub)
                .showImageOnFail(R.drawable.contact_image_stub)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        images = new ArrayList<String>();
    }

    public SearchContactsAdapter(Context context) {
        this(context, new ArrayList<Contact>());
        ((Activity) ctx).getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Appends to the current contents rather than replacing them, so earlier results stay in the
     * list.
     */
    public void setContacts(List<Contact> contacts) {
        addAll(contacts);
        notifyDataSetChanged();
    }

    /**
     * Photos must be added in the same order as the contacts, since getView pairs them by index.
     */
    public void addNextPhoto(String photo) {
        images.add(photo);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        SearchContactViewHolder contactHolder;
        // A recycled row already carries its holder in its tag, so view lookups happen only when a
        // row is first inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.item_search_contact, parent, false);
            contactHolder = new SearchContactViewHolder();
            contactHolder.image = (RoundImageLayout) view.findViewById(R.id.contactImageIv);
            contactHolder.name = (TextView) view.findViewById(R.id.contactNameTv);
            contactHolder.company = (TextView) view.findViewById(R.id.contactCompanyTv);
            contactHolder.profession = (TextView) view.findViewById(R.id.contactProfessionTv);
            contactHolder.address = (TextView) view.findViewById(R.id.contactAddressTv);
            contactHolder.callBtn = (ImageButton) view.findViewById(R.id.contactCallBtn);
            contactHolder.mailBtn = (ImageButton) view.findViewById(R.id.contactMailBtn);
            contactHolder.webBtn = (ImageButton) view.findViewById(R.id.contactWebBtn);
            contactHolder.socialBtn = (ImageButton) view.findViewById(R.id.contactSocialBtn);
            contactHolder.showProfile = view.findViewById(R.id.showPorfileBtn);
            view.setTag(contactHolder);
        } else {
            contactHolder = (SearchContactViewHolder) view.getTag();
        }
        Contact thisContact = getItem(position);
        // Tags are reset on every bind because a recycled row may still hold the position and
        // contact of the row it showed before.
        setTags(position,contactHolder, thisContact);
        String photo = null;
        // With 5 contacts and 3 photos, positions 0 to 2 get their URLs and positions 3 and 4 get
        // null.
        if (position < images.size()) {
            photo = images.get(position);
        }
        ImageLoader.getInstance().displayImage(photo, contactHolder.image.getImageView(), options, animateFirstListener);
        setDataFromContactToUi(contactHolder, thisContact);
        return view;
    }

    /**
     * The profile view carries the Integer position while the other buttons carry the Contact
     * itself; onClick casts each tag according to the view id, so the tag types must stay in step
     * with those branches.
     */
    private void setTags(int position, SearchContactViewHolder contactHolder, Contact contact) {
        contactHolder.showProfile.setTag(position);
        contactHolder.showProfile.setOnClickListener(this);
        contactHolder.callBtn.setTag(contact);
        contactHolder.callBtn.setOnClickListener(this);
        contactHolder.mailBtn.setTag(contact);
        contactHolder.mailBtn.setOnClickListener(this);
        contactHolder.webBtn.setTag(contact);
        contactHolder.webBtn.setOnClickListener(this);
        contactHolder.socialBtn.setTag(contact);
        contactHolder.socialBtn.setOnClickListener(this);
    }

    /**
     * The call button is never hidden here; only mail, web and social buttons depend on their
     * values.
     */
    private void setDataFromContactToUi(SearchContactViewHolder holder, Contact contact) {
        holder.name.setText(contact.getName());
        holder.image.setText(contact.getAvatarName());
        setOrHideTextView(holder.company, contact.getCompany());
        setOrHideTextView(holder.profession, contact.getOccupation());
        setOrHideTextView(holder.address, getAddressStr(contact));
        setOrHideImageBtn(holder.mailBtn, contact.getEmail());
        setOrHideImageBtn(holder.webBtn, contact.getWebsite());
        setOrHideImageBtn(holder.socialBtn, contact.getMyLink());
    }

    private void setOrHideTextView(TextView view, String str) {
        if (!TextUtils.isEmpty(str)) {
            view.setVisibility(View.VISIBLE);
            view.setText(str);
        } else view.setVisibility(View.GONE);
    }

    private void setOrHideImageBtn(ImageButton view, String str) {
        // A value equal to exactly "hidden" is treated like an empty one and hides the button.
        if (TextUtils.isEmpty(str) || str.equals("hidden")) {
            view.setVisibility(View.GONE);
        } else view.setVisibility(View.VISIBLE);
    }

    /**
     * Joins country, state and city with ", "; for example country "France", empty state and city
     * "Paris" give "France, Paris". With no country name the result is "" even if state and city
     * are set, which hides the address row.
     */
    private String getAddressStr(Contact contact) {
        String address;
        String country = getCountryById(contact.getCountryId());
        if (TextUtils.isEmpty(country)) {
            address = "";
        } else {
            StringBuilder sb = new StringBuilder(country);
            String state = contact.getState();
            if (!TextUtils.isEmpty(state)) {
                sb.append(", ").append(state);
            }
            String city = contact.getCity();
            if (!TextUtils.isEmpty(city)) {
                sb.append(", ").append(city);
            }
            address = sb.toString();
        }
        return address;
    }

    /**
     * The country id arrives as a string and is parsed to an Integer key to match the keys put in
     * by initCountryMap. For example, "44" is looked up as 44. Until the loader has delivered,
     * countries is null, and a contact may have no id; this then returns "" and the address row
     * stays hidden.
     */
    private String getCountryById(String id) {
        if (TextUtils.isEmpty(id)) {
            return "";
        }
        int countryId = Integer.valueOf(id);
        return countries != null ? (String) countries.get(countryId) : "";
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id with an if chain, so each branch must match the tag type that
        // setTags stored on that view.
        final int viewId = v.getId();
        if (viewId == R.id.showPorfileBtn) {
            ContactDetailsFragment cdFragment = new ContactDetailsFragment();
            Bundle bundle = new Bundle();
            int position = (Integer) v.getTag();
            setIntentExtraByContactState(bundle,getItem(position));
            cdFragment.setArguments(bundle);
            FragmentTransAction.openFragment(cdFragment);
        } else if (viewId == R.id.contactCallBtn) {
            Contact contact = (Contact) v.getTag();
            createCallDialog(contact);
        } else if (viewId == R.id.contactMailBtn) {
            Contact contact = (Contact) v.getTag();
            sendMail(contact);
        } else if (viewId == R.id.contactWebBtn) {
            Contact contact = (Contact) v.getTag();
            String website = contact.getWebsite();
            showUrl(website);
        } else if (viewId == R.id.contactSocialBtn) {
            Contact contact = (Contact) v.getTag();
            String socialLink = contact.getMyLink();
            showUrl(socialLink);
        }
    }

    /**
     * numbers and the labels from getItems are parallel arrays, index 0 the FreeFly number and 1
     * the mobile phone, so the tapped index picks both the label and the number to dial.
     */
    private Dialog createCallDialog(Contact contact){
        final String[] numbers = getNumbers(contact);
        String[] itemStrings = getItems(contact);
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getResources().getString(R.string.call));
        builder.setItems(itemStrings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String numberChosen = numbers[which];
                callByNumber(dialog, numberChosen, which);
            }
        });
        final Dialog dialog = builder.show();
        return dialog;
    }

    private String[] getNumbers(Contact contact){
        return new String[]{contact.getNumber(),contact.getMobilePhone()};
    }

    private String[] getItems(Contact contact){
        return new String[]{ctx.getResources().getString(R.string.freefly881) + ": " + contact.getNumber(),
        ctx.getResources().getString(R.string.mobile_phone) + ": " + contact.getMobilePhone()};
    }

    // "which" is the index into the dialog items: 0 = FreeFly number, 1 = mobile phone
    private void callByNumber(DialogInterface dialog, String number, int which){
        switch (which) {
            case 0: {
                callFreeFly(dialog, number);
                break;
            }
            case 1: {
                callMobilePhone(dialog, number);
                break;
            }
        }
    }

    private void callFreeFly(DialogInterface dialog, String number){
        // The FreeFly number is dialed through the application's SIP service, not the phone
        // dialer, and the dialog is closed afterwards.
        FreeFlyApplication.getInstance().getSipService().call(number);
        dialog.dismiss();
    }

    private void callMobilePhone(DialogInterface dialog, String number){
        // A missing mobile number, or one containing "hidden", just closes the dialog without
        // dialing.
        if (number == null || number.contains("hidden")) {
            dialog.dismiss();
        } else {
            // ACTION_CALL places the call at once, without showing the dialer, and requires the
            // CALL_PHONE permission.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + number));
            ctx.startActivity(intent);
            dialog.dismiss();
        }
    }

    private void sendMail(Contact contact){
        String email = contact.getEmail();
        // The address becomes the scheme-specific part of a mailto URI; the chooser is given no
        // title.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", email, null));
        ctx.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * A link typed without a scheme, e.g. "site.example", opens as "http://site.example".
     */
    private void showUrl(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uri.parse keeps any scheme the link already has, so only a scheme-less value gets the
        // prefix.
        if (Uri.parse(url).getScheme() == null) {
            url = "http://" + url;
        }
        intent.setData(Uri.parse(url));
        ctx.startActivity(intent);
    }

    /**
     * Looks up the contact in the local contacts table by its server id. If it is stored, only the
     * local row id is passed; otherwise the whole Contact is passed as a parcelable and flagged as
     * new, so the fragment receives exactly one of the two contact extras.
     */
    private void setIntentExtraByContactState(Bundle bundle, Contact contact){
        boolean isNewContact = false;
        Cursor c = ctx.getContentResolver().query(ContactsProvider.URI,
                CONTACTS_PROJECTION,
                "serverId=?",
                new String[]{contact.getId()}, null);
        // If several local rows share the server id, the first row returned is used.
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            bundle.putLong("ff_extra_contact_id", c.getLong(0));
        } else {
            isNewContact = true;
            bundle.putParcelable("ff_extra_contact", contact);
        }
        // The cursor is closed on both paths, once its id has been read.
        if (c != null) {
            c.close();
        }
        bundle.putBoolean("ff_is_new_contact", isNewContact);
    }

    /**
     * Returns the adapter's own list, so changes made by a caller affect which photos the rows
     * show.
     */
    public ArrayList<String> getImages() {
        return images;
    }

    /**
     * Caches one row's views so recycled rows skip findViewById.
     */
    static class SearchContactViewHolder {
        RoundImageLayout image;
        TextView name;
        TextView company;
        TextView profession;
        TextView address;
        ImageButton callBtn;
        ImageButton mailBtn;
        ImageButton webBtn;
        ImageButton socialBtn;
        View showProfile;
    }

    /**
     * Thrown by initCountryMap when the cursor is null or has no rows.
     */
    public class NoCountriesException extends Exception {
        public NoCountriesException(String detailMessage) {
            super(detailMessage);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows come sorted by name, but the map is keyed by id, so this order does not change
        // lookups.
        return new CursorLoader(ctx, CountryProvider.URI, COUNTRY_PROJECTION, null, null, "name asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            countries = initCountryMap(data);
        } catch (SearchContactsAdapter.NoCountriesException e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private Map initCountryMap(Cursor cursor) throws SearchContactsAdapter.NoCountriesException {
        Map countryMap;
        if (cursor == null || cursor.getCount() <= 0) {
            throw new SearchContactsAdapter.NoCountriesException("There are no countries");
        }
        // Keys are Integer server ids in ascending order; a repeated serverId keeps the name of
        // the last row read.
        countryMap = new TreeMap();
        // A re-delivered cursor is already past its last row, so it is set before the first row
        // and moveToNext visits every row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // Column indexes are looked up by name on each row, so they do not depend on the
            // projection order.
            int countryId = cursor.getInt(cursor.getColumnIndex("serverId"));
            String countryName = cursor.getString(cursor.getColumnIndex("name"));
            countryMap.put(countryId, countryName);
        }
        return countryMap;
    }
}
