/*
 * Shows phone-book contacts with a checkbox per row, marking FreeFly contacts and grouping rows
 * under sticky headers and fast-scroll sections by first letter. The full list in objects is never
 * shown directly: setCurrentObjectsByTabKey or the name filter copy the chosen tab's contacts,
 * sorted by upper-cased name, into currentObjects, and only that list feeds the rows, headers and
 * sections. Checked contacts are held as item ids in checkedItems, which survive tab and filter
 * changes, and the optional listener hears when the select-all state changes. The getChecked
 * methods scan the full list, so checked contacts hidden by the tab or filter are still returned.
 */
package com.norviro.freefly881.lib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.PhoneBookContact;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactsBaseAdapter extends BaseAdapter implements Filterable,
        StickyListHeadersAdapter, SectionIndexer {

    /**
     * Placed after every number and email in a row's detail line; getFormatedPhoneNumbersAndEmails
     * trims exactly two characters, this separator's length, from the end.
     */
    public static final String STRING_BETWEEN_NUMBERS = ", ";

    private static final String TAG = ContactsBaseAdapter.class.getSimpleName();

    /**
     * Decode options shared by every instance; getBitmapOptions creates them once.
     */
    private static BitmapFactory.Options bfOptions;

    private Context ctx;
    private LayoutInflater lInflater;
    /**
     * The caller's list itself is assigned, not copied, so later changes to it reach the rows only
     * after the filter or tab is reapplied.
     */
    private ArrayList<PhoneBookContact> objects;
    /**
     * The sorted subset limited by tab and filter that getCount, getView and the sections index
     * into; it starts empty, so no rows appear until a tab is set or the filter runs.
     */
    private ArrayList<PhoneBookContact> currentObjects;
    /**
     * True only when every visible row is checked; maintained by setAllContactsChecked and
     * checkMapForAllChecked.
     */
    private boolean isAllChecked;
    /**
     * Item ids rather than row positions, so a check stays with its contact when rows move between
     * tabs or filters.
     */
    private Set<Integer> checkedItems;
    private String filterString;
    /**
     * Last tab key; -1 until a tab is set, which setCurrentObjects handles in its default branch
     * by showing all contacts.
     */
    private int currentObjectFilterKey;

    private Character[] mSectionLetters;
    private int[] mSectionIndices;

    private ChangeCheckItemsInterface listener;


    public ContactsBaseAdapter(Context context, ArrayList<PhoneBookContact> cObjects) {
        initData(context, cObjects);
        getBitmapOptions();
    }

    public ContactsBaseAdapter(Context context, ArrayList<PhoneBookContact> cObjects, ChangeCheckItemsInterface anInterface) {
        this.listener = anInterface;
        initData(context, cObjects);
        getBitmapOptions();
    }

    private void initData(Context context, ArrayList<PhoneBookContact> cObject) {

        ctx = context;
        objects = cObject;
        currentObjects = new ArrayList<PhoneBookContact>();
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkedItems = new HashSet<Integer>();
        filterString = "";
        currentObjectFilterKey = -1;
        // currentObjects is still empty here, so both section arrays start empty.
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
    }

    public int getCount() {
        return currentObjects.size();
    }

    public Object getItem(int position) {
        // A null entry falls back to the first row.
        Object obj = currentObjects.get(position);
        if (obj != null) {
            return currentObjects.get(position);
        } else {
            return currentObjects.get(0);
        }

    }

    public long getItemId(int position) {
        return position;
    }

    static class ContactViewHolder {
        RoundImageLayout image;
        TextView name, number;
        View freeFly;
        CheckBox checkBox;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ContactViewHolder contactHolder;

        if (view == null) {
            view = lInflater.inflate(R.layout.item_import_contact, parent, false);
            contactHolder = new ContactViewHolder();
            contactHolder.image = (RoundImageLayout) view.findViewById(R.id.contact_image);
            contactHolder.name = (TextView) view.findViewById(R.id.contact_name);
            contactHolder.number = (TextView) view.findViewById(R.id.contact_number);
            contactHolder.freeFly = view.findViewById(R.id.contact_free_fly);
            contactHolder.checkBox = (CheckBox) view.findViewById(R.id.contact_check);

            // Attached once per inflated row; it finds its contact through the checkbox tag
            // because recycled rows are later rebound to other contacts, then re-evaluates the
            // select-all state.
            contactHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    Integer item = (Integer) buttonView.getTag();
                    if (isChecked && !checkedItems.contains(item)) {
                        checkedItems.add(item);
                    } else if (!isChecked && checkedItems.contains(item)) {
                        checkedItems.remove(item);
                    }
                    checkMapForAllChecked();
                }
            });

            view.setTag(contactHolder);
        } else {
            contactHolder = (ContactViewHolder) view.getTag();
        }

        PhoneBookContact thisContact = (PhoneBookContact) getItem(position);
        Uri phoneContactUri = thisContact.getPhoneContactUri();
        // The photo is read and decoded from the contacts provider on each bind; with no photo the
        // avatar shows the text from getAvatarName instead.
        Bitmap photoBitmap = loadContactPhoto(phoneContactUri);
        if (photoBitmap != null) {
            contactHolder.image.getImageView().setImageBitmap(photoBitmap);
        } else {
            contactHolder.image.setText(thisContact.getAvatarName());
        }

        contactHolder.name.setText(thisContact.getName());

        String formatedNumbers = getFormatedPhoneNumbersAndEmails(thisContact.getNumbers(),
                thisContact.getEmails());
        contactHolder.number.setText(formatedNumbers);
        contactHolder.freeFly.setVisibility(thisContact.isFreeFly() ? View.VISIBLE : View.GONE);
        // The tag must be set before setChecked, because setChecked can fire the listener above,
        // which reads the tag to decide whose id to add or remove.
        contactHolder.checkBox.setTag(thisContact.getItemId());
        contactHolder.checkBox.setChecked(checkedItems.contains(contactHolder.checkBox.getTag()));
        return view;
    }

    public void setCurrentObjectsByTabKey(int tabKey) {
        // currentObjects is rebuilt in place with the unfiltered tab; a non-empty filter then runs
        // asynchronously and replaces it in publishResults, so the sections computed below
        // describe the unfiltered tab until that happens.
        setCurrentObjects(tabKey, currentObjects);
        if (!filterString.equals("")) {
            getFilter().filter(filterString);
        }
        checkMapForAllChecked();
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        notifyDataSetChanged();

    }

    /**
     * Fills tabObjects: tab 1 keeps FreeFly contacts, tab 2 keeps the others, and any other key
     * keeps all. Sorting by upper-cased name keeps each letter in one contiguous section.
     */
    private void setCurrentObjects(int tabKey, ArrayList<PhoneBookContact> tabObjects) {
        // Saved so the filter later rebuilds the same tab; tabObjects is cleared first, so passing
        // currentObjects refills it in place.
        currentObjectFilterKey = tabKey;
        tabObjects.clear();
        switch (tabKey) {
            case 1:
                for (PhoneBookContact contact : objects) {
                    if (contact.isFreeFly()) {
                        tabObjects.add(contact);
                    }
                }
                break;
            case 2:
                for (PhoneBookContact contact : objects) {
                    if (!contact.isFreeFly()) {
                        tabObjects.add(contact);
                    }
                }
                break;
            default:
                tabObjects.addAll(objects);
        }
        //sort array's
        Collections.sort(tabObjects, new CustomComparator());

    }

    /**
     * Checking all adds only the visible rows' ids, while unchecking clears every id, including
     * contacts hidden by the tab or filter. The listener is not called here.
     */
    public void setAllContactsChecked(boolean isAllChecked) {
        if (isAllChecked) {
            for (PhoneBookContact contact : currentObjects) {
                checkedItems.add(contact.getItemId());
            }
        } else {
            checkedItems.clear();
        }

        this.isAllChecked = isAllChecked;
        notifyDataSetChanged();
    }

    private void checkMapForAllChecked() {
        Boolean check;
        // Stops at the first unchecked visible row: if the state was all-checked it flips to false
        // and notifies, otherwise it returns silently. With no unchecked row, for example visible
        // ids 1, 2 and 3 all present in checkedItems, it sets true and notifies; an empty list
        // sets false and notifies.
        if (currentObjects.size() != 0) {
            for (PhoneBookContact contact : currentObjects) {
                check = checkedItems.contains(contact.getItemId());
                if (isAllChecked && !check) {
                    //a contact got unchecked
                    isAllChecked = false;
                    if (listener != null) {
                        listener.updateCheckAllView(isAllChecked);
                    }
                    return;
                } else if (!isAllChecked && !check) {
                    //still not all checked, nothing changes
                    return;
                }
            }
            //all contacts checked
            isAllChecked = true;
        } else {
            isAllChecked = false;
        }
        if (listener != null) {
            listener.updateCheckAllView(isAllChecked);
        }
    }

    public String[] getCheckedFreeFlyContactsNumbers() {
        return getContactsNumbersByFilter(true, true);
    }

    public HashMap<String, String> getCheckedFreeFlyContactsData() {
        HashMap<String, String> allFreeFlyContactsDataMap = new HashMap<>();
        // Maps each number of every checked FreeFly contact to its name over the full list; a
        // number shared by two contacts keeps the later contact's name.
        for (PhoneBookContact contact : objects) {
            if (contact.isFreeFly() && checkedItems.contains(contact.getItemId())) {
                for (String number : contact.getNumbers()) {
                    allFreeFlyContactsDataMap.put(number, contact.getName());

                }
            }
        }
        return allFreeFlyContactsDataMap;
    }

    public List<String> getCheckedNonFreeFlyContactsNumbers() {
        return Arrays.asList(getContactsNumbersByFilter(true, false));
    }

    public String[] getCheckedFreeFlyContactsEmails() {
        return getContactsEmailsByFilter(true, true);
    }

    public String[] getCheckedNonFreeFlyContactsEmails() {
        return getContactsEmailsByFilter(true, false);
    }

    public boolean havenNonFreeFlyContacts() {
        String[] nonFreeFlyEmails;
        List<String> nonFreeFlyPhones;

        nonFreeFlyEmails = getCheckedNonFreeFlyContactsEmails();
        nonFreeFlyPhones = getCheckedNonFreeFlyContactsNumbers();

        // True when the checked non-FreeFly contacts have at least one email or number between
        // them; a checked contact with neither does not count.
        if ((nonFreeFlyEmails == null || nonFreeFlyEmails.length == 0)
                && (nonFreeFlyPhones == null || nonFreeFlyPhones.size() == 0)) {
            return false;
        } else {
            return true;
        }
    }

    private String[] getContactsNumbersByFilter(boolean filterForChecked, boolean filterForFreeFly) {
        ArrayList<String> resultContactsNumbers = new ArrayList<String>();
        for (PhoneBookContact contact : objects) {
            // filterForFreeFly picks which kind of contact to keep, and filterForChecked true
            // keeps only checked ones while false keeps all of that kind; every number of each
            // kept contact is appended in list order.
            if (filterForFreeFly == contact.isFreeFly()) {
                if (!filterForChecked || checkedItems.contains(contact.getItemId())) {
                    resultContactsNumbers.addAll(contact.getNumbers());
                }
            }
        }
        String[] checkedContactsNumber = new String[resultContactsNumbers.size()];
        checkedContactsNumber = resultContactsNumbers.toArray(checkedContactsNumber);
        return checkedContactsNumber;
    }

    private String[] getContactsEmailsByFilter(boolean filterForChecked, boolean filterForFreeFly) {
        ArrayList<String> resultContactsEmails = new ArrayList<String>();
        for (PhoneBookContact contact : objects) {
            // Same selection as getContactsNumbersByFilter, collecting emails instead of numbers.
            if (filterForFreeFly == contact.isFreeFly()) {
                if (!filterForChecked || checkedItems.contains(contact.getItemId())) {
                    resultContactsEmails.addAll(contact.getEmails());
                }
            }
        }
        String[] checkedContactsEmail = new String[resultContactsEmails.size()];
        checkedContactsEmail = resultContactsEmails.toArray(checkedContactsEmail);
        return checkedContactsEmail;
    }

    private String getFormatedPhoneNumbersAndEmails(ArrayList<String> contactNumbers, ArrayList<String> contactEmails) {
        StringBuilder stringBuilder = new StringBuilder();

        for (String number : contactNumbers) {
            stringBuilder.append(number).append(STRING_BETWEEN_NUMBERS);
        }
        for (String email : contactEmails) {
            stringBuilder.append(email).append(STRING_BETWEEN_NUMBERS);
        }
        // Each entry is followed by the two-character separator, so removing the last two
        // characters drops the trailing one: numbers 123 and 456 with email a@b give "123, 456,
        // a@b".
        stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
        return stringBuilder.toString();
    }

    public Filter getFilter() {
        return filter;
    }

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The constraint is saved so tab changes and refreshes can reapply it. Matching is a
            // case-insensitive substring test: "an" matches "Anna" and "Joan". It runs on the
            // filter's thread, so the tab's rows go to a list of their own and the rows shown
            // change only in publishResults.
            filterString = constraint.toString();
            FilterResults filterResults = new FilterResults();
            ArrayList<PhoneBookContact> newCurrentObjects = new ArrayList<PhoneBookContact>();
            ArrayList<PhoneBookContact> tabObjects = new ArrayList<PhoneBookContact>();
            setCurrentObjects(currentObjectFilterKey, tabObjects);
            for (PhoneBookContact contact : tabObjects) {
                if (contact.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                    newCurrentObjects.add(contact);
                }
            }
            filterResults.values = newCurrentObjects;
            filterResults.count = newCurrentObjects.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint,
                                      FilterResults results) {
            // Runs on the UI thread and is the only place currentObjects takes the filtered list;
            // sections are rebuilt only when something matched, and no matches invalidate the list
            // instead.
            currentObjects = (ArrayList<PhoneBookContact>) results.values;
            if (results.count > 0) {
                mSectionIndices = getSectionIndices();
                mSectionLetters = getSectionLetters();
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    public void notifyDataSetChangedByNewObjects() {
        // Reruns the filter with the saved text; an empty string matches every name, so this
        // rebuilds the whole current tab from objects and is how changes to the caller's list
        // reach the rows.
        getFilter().filter(filterString);
    }

    @Override
    public Object[] getSections() {
        return mSectionLetters;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Out-of-range indexes are clamped to the first or last section before its start row is
        // returned.
        if (sectionIndex >= mSectionIndices.length) {
            sectionIndex = mSectionIndices.length - 1;
        } else if (sectionIndex < 0) {
            sectionIndex = 0;
        }
        return mSectionIndices[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the section before the first start beyond position: starts [0, 2, 5] and
        // position 3 give section 1, and position 6 gives the last section, 2.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Header views are recycled with a holder in their tag, so the text view is looked up only
        // when a header is first inflated.
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = lInflater.inflate(R.layout.sticky_header_contact, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        //set header text as first char in name
        CharSequence headerChar = currentObjects.get(position).getName().subSequence(0, 1);
        holder.text.setText(headerChar.toString().toUpperCase());
        return convertView;


    }

    @Override
    public long getHeaderId(int position) {
        //return the first character of the name as ID because this is what headers are based upon
        return currentObjects.get(position).getName().subSequence(0, 1).toString().toUpperCase().charAt(0);
    }

    class HeaderViewHolder {
        TextView text;
    }

    public interface ChangeCheckItemsInterface {
        /**
         * Receives the new select-all state so the caller can update its check-all control.
         */
        public void updateCheckAllView(boolean isCheckedAllItems);
    }

    private Character[] getSectionLetters() {
        Character[] letters = new Character[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++) {
            // Each section's letter is the first character of the name at its start row as stored,
            // while section starts compare upper-cased letters.
            letters[i] = currentObjects.get(mSectionIndices[i]).getName().charAt(0);
        }
        return letters;
    }

    private int[] getSectionIndices() {
        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();

        if (currentObjects.size() != 0) {
            // Sections start at row 0 and at each row whose upper-cased first letter differs from
            // the row before; since currentObjects is sorted by upper-cased name, each letter
            // forms one section, e.g. Anna, alex, Bob give [0, 2].
            char lastFirstChar = currentObjects.get(0).getName().toUpperCase().charAt(0);
            sectionIndices.add(0);

            for (int i = 1; i < currentObjects.size(); i++) {
                char zeroChar = currentObjects.get(i).getName().toUpperCase().charAt(0);
                if (zeroChar != lastFirstChar) {
                    lastFirstChar = zeroChar;
                    sectionIndices.add(i);
                }
            }
        }
        int[] sections = new int[sectionIndices.size()];
        for (int i = 0; i < sectionIndices.size(); i++) {
            sections[i] = sectionIndices.get(i);
        }
        return sections;
    }

    private void setChangeCheckItemsListener(ChangeCheckItemsInterface listener) {
        this.listener = listener;
    }

    // CUSTOM COMPARATOR
    class CustomComparator implements Comparator<PhoneBookContact> {
        @Override
        public int compare(PhoneBookContact o1, PhoneBookContact o2) {
            // Upper-casing keeps case from splitting letters: "bob" against "Anna" compares "BOB"
            // with "ANNA" and sorts after it.
            return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
        }
    }


    /**
     * Static and created once for all instances, with a 32 KB temporary buffer that decoding
     * reuses.
     */
    public static void getBitmapOptions() {
        if (bfOptions == null) {
            bfOptions = new BitmapFactory.Options();
            bfOptions.inDither = false;
            bfOptions.inPurgeable = true;
            bfOptions.inInputShareable = true;
            bfOptions.inTempStorage = new byte[32 * 1024];
        }
    }

    public Bitmap loadContactPhoto(Uri contactUri) {
        // The contacts provider returns a null stream when the contact has no photo; otherwise the
        // stream is decoded and then closed, a close failure is ignored, and decodeStream returns
        // null for data it cannot decode.
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                ctx.getContentResolver(), contactUri);

        if (input != null) {
            Bitmap photo = BitmapFactory.decodeStream(input, null, bfOptions);
            try {
                input.close();
            } catch (IOException e) {
            }
            return photo;
        } else {
            return null;
        }
    }
}
