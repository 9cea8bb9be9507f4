/*
 * Binds rows of a contacts cursor to list items with an avatar, name, number and call and
 * voicemail buttons, and groups rows under sticky headers and fast-scroll sections keyed by the
 * upper-cased first letter of each name. Section starts are computed by walking every row through
 * getItem, once in the constructor and again in swapCursor, so the cursor should already be
 * ordered by name for each letter to form a single section. bindView stores the row's number as
 * the tag of both buttons, and onClick reads it back to place a call or open the voicemail
 * scheduler. Every data change also empties the image loader's caches.
 */
package com.norviro.freefly881.lib.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.Contact;
import com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails.ScheduleVoicemailActivity;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.AnimateFirstDisplayListener;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactsAdapter extends CursorAdapter implements StickyListHeadersAdapter,
        View.OnClickListener, SectionIndexer {


    /**
     * Parallel arrays: mSectionIndices[i] is the cursor position where section i starts, and
     * mSectionLetters[i] is the first character of the name at that position; both are rebuilt
     * together whenever the cursor changes.
     */
    private Character[] mSectionLetters;
    private int[] mSectionIndices;
    private Context ctx;
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public ContactsAdapter(Context context) {
        this(context, null, 0);
    }

    public ContactsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.ctx = context;
        inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every image state falls back to the same stub, so a row with no avatar path, an image
        // still loading or a file that fails to load all show it.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.contact_image_stub)
                .showImageForEmptyUri(R.drawable.contact_image_stub)
                .showImageOnFail(R.drawable.contact_image_stub)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        // Indices must be built before letters, since getSectionLetters reads mSectionIndices.
        // With the one-argument constructor the cursor is null, so both arrays start empty until
        // swapCursor supplies data.
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
    }


    @Override
    public void onClick(View v) {
        // Both buttons share this listener and carry the contact's number as their tag, set in
        // bindView; any other view id is ignored.
        int viewId = v.getId();
        if (viewId == R.id.call_button) {
            String contactNumberForCall = (String) v.getTag();
            FreeFlyApplication.getInstance().getSipService().call(contactNumberForCall);
        } else if (viewId == R.id.contactVmButton) {
            String contactNumberVM = (String) v.getTag();
            Intent intent = new Intent(ctx, ScheduleVoicemailActivity.class);
            intent.putExtra("ff_extra_contact_number", contactNumberVM);
            ctx.startActivity(intent);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        RoundImageLayout contactIv = (RoundImageLayout) view.findViewById(R.id.contactImageIv);

        // A null or empty avatarPath leaves imageUrl null, which the options above turn into the
        // stub image; otherwise the path becomes a file URI the image loader can read.
        String contactImagePath = cursor.getString(cursor.getColumnIndex("avatarPath"));
        String imageUrl = null;
        if (!TextUtils.isEmpty(contactImagePath)) {
            imageUrl = Uri.fromFile(new File(contactImagePath)).toString();
        }
        DeveloperUtils.michaelLog(imageUrl);
        ImageLoader.getInstance().displayImage(imageUrl, contactIv.getImageView(), options, animateFirstListener);

        TextView contactNameTv = (TextView) view.findViewById(R.id.contactNameTv);
        String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
        String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
        String displayName = Util.getNameByCountry(firstName, lastName);
        contactNameTv.setText(displayName);
        contactIv.setText(Util.getAvatarNameByCountry(firstName, lastName));

        TextView contactNumberTv = (TextView) view.findViewById(R.id.contactNumberTv);
        contactNumberTv.setText(cursor.getString(cursor.getColumnIndex("number")));

        //set listener for call button and send tag to retrive it from view and call number:
        RelativeLayout vmButton = (RelativeLayout) view.findViewById(R.id.contactVmButton);
        // The number is stored on each button because onClick runs later, when the cursor has
        // moved to other rows; the tag is the only link back to this row.
        vmButton.setTag(cursor.getString(cursor.getColumnIndex("number")));
        vmButton.setOnClickListener(this);

        RelativeLayout callButton = (RelativeLayout) view.findViewById(R.id.call_button);
        callButton.setTag(cursor.getString(cursor.getColumnIndex("number")));
        callButton.setOnClickListener(this);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list attaches the row itself; passing parent still
        // lets the layout's size parameters apply.
        return inflater.inflate(R.layout.item_contact, parent, false);
    }


    @Override
    public View getHeaderView(int position, View convertView,
                              ViewGroup viewGroup) {
        // Header views are recycled with a holder stored as their tag, so findViewById runs only
        // when a header is first inflated.
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.sticky_header_contact, viewGroup, false);
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        //set header text as first char in name
        CharSequence headerChar = getItem(position).getName().subSequence(0, 1);
        holder.text.setText(headerChar.toString().toUpperCase());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        //return the first character of the name as ID because this is what headers are based upon
        return getItem(position).getName().subSequence(0, 1).toString().toUpperCase().charAt(0);
    }

    /**
     * Moves the adapter's cursor to position and builds a Contact from its id, first name, last
     * name and number columns; a position the cursor cannot reach returns null.
     */
    public Contact getItem(int position) {
        Cursor cursor = getCursor();
        Contact contact = null;

        if (cursor.moveToPosition(position)) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            String number = cursor.getString(cursor.getColumnIndex("number"));
            contact = new Contact(Long.toString(id), firstName, lastName, number);
        }

        return contact;
    }

    @Override
    public void notifyDataSetChanged() {
        // The disk and memory image caches are emptied before the list refreshes, so avatars are
        // loaded again afterwards; swapCursor calls this for every new cursor.
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();
        super.notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        return mSectionLetters;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Out-of-range section indexes are clamped: with starts [0, 3, 7], section 5 becomes
        // section 2 and returns position 7, and -1 becomes section 0, returning 0.
        if (sectionIndex >= mSectionIndices.length) {
            sectionIndex = mSectionIndices.length - 1;
        } else if (sectionIndex < 0) {
            sectionIndex = 0;
        }
        return mSectionIndices[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the section before the first start greater than position: with starts [0, 3, 7],
        // position 4 stops at i = 2 and gives section 1, and position 9 passes every start and
        // gives the last section, 2.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    private Character[] getSectionLetters() {
        Character[] letters = new Character[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++) {
            letters[i] = getItem(mSectionIndices[i]).getName().charAt(0);
        }
        return letters;
    }

    private int[] getSectionIndices() {
        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();

        if (getCursor() != null) {
            int cursonCount = getCursor().getCount();
            if (cursonCount != 0) {
                // Records position 0 and each position whose upper-cased first letter differs from
                // the row before it. Names Anna, alex, Bob, Carl give [0, 2, 3]; an unsorted
                // cursor such as Anna, Bob, Amy gives [0, 1, 2], so A appears as two sections.
                char lastFirstChar = getItem(0).getName().toUpperCase().charAt(0);
                sectionIndices.add(0);

                for (int i = 1; i < cursonCount; i++) {
                    char zeroChar = getItem(i).getName().toUpperCase().charAt(0);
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
        } else {

            // A null cursor yields an empty array, so getSectionLetters also builds an empty
            // array.
            int[] sections = new int[0];
            return sections;

        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The superclass swap runs first so getCursor returns the new cursor while sections are
        // rebuilt; the old cursor is returned unclosed, as swapCursor's contract requires.
        Cursor swapCursor = super.swapCursor(newCursor);
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        notifyDataSetChanged();
        return swapCursor;
    }

    class HeaderViewHolder {
        TextView text;
    }
}
