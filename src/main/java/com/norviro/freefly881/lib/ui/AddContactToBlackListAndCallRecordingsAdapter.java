/*
 * Turns contact rows into list items with avatar, name and number, and feeds a sticky-header list
 * with one header per initial letter. The constructor starts with no cursor, so rows appear only
 * after a cursor is swapped in. Every read of a contact goes through getContact, which finds its
 * columns by name. The avatar path is read separately and loaded through the shared ImageLoader.
 * getHeaderId moves the adapter's cursor to the requested position and returns a character code,
 * which getHeaderView turns back into a letter.
 */
package com.norviro.freefly881.lib.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.Contact;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The contacts that may be added to the black list or to the call recordings, under a header with
 * the first letter of each name. The whole row is the click target; the list's item id is the
 * contact's _id.
 */
public class AddContactToBlackListAndCallRecordingsAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public AddContactToBlackListAndCallRecordingsAdapter(Context context) {
        // A null cursor and flags 0 mean no automatic requery and no content observer of the
        // adapter's own.
        super(context, null, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The same stub shows while loading, for a missing path and on failure. The memory cache
        // lets rows scrolled back into view show without reloading, and EXIF orientation is
        // applied to photos.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.contact_image_stub)
                .showImageForEmptyUri(R.drawable.contact_image_stub)
                .showImageOnFail(R.drawable.contact_image_stub)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.item_add_contact_to_list, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RoundImageLayout contactIv = (RoundImageLayout) view.findViewById(R.id.contactImageIv);

        String contactImagePath = cursor.getString(cursor.getColumnIndex("avatarPath"));
        String imageUrl = null;
        // Without an avatar file the loader shows the stub.
        if (!TextUtils.isEmpty(contactImagePath)) {
            imageUrl = Uri.fromFile(new File(contactImagePath)).toString();
        }
        // This runs on every bind, so a recycled view's ImageView gets a new request for the
        // current row.
        ImageLoader.getInstance().displayImage(imageUrl, contactIv.getImageView(), options, animateFirstListener);

        Contact contact = getContact(cursor);
        TextView contactNameTv = (TextView) view.findViewById(R.id.contactNameTv);
        contactNameTv.setText(contact.getName());
        contactIv.setText(contact.getAvatarName());

        TextView contactNumberTv = (TextView) view.findViewById(R.id.contactNumberTv);
        contactNumberTv.setText(contact.getNumber());
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sticky_header_add_contact_to_list, viewGroup, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.text1);
        // The header id is cast back to a char, so id 65 shows "A".
        text.setText(String.valueOf((char) getHeaderId(position)));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The first letter of the name, so rows sorted by name fall under one header per letter.
        Cursor cursor = getCursor();
        // A missing cursor or an out-of-range position gives 0, which getHeaderView would show as
        // character 0.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return 0;
        }
        // Upper-cased with the default locale and returned as its code, so a name starting with
        // "a" gives 65 and shares a header with names starting "A".
        return getContact(cursor).getName().toUpperCase().charAt(0);
    }

    private Contact getContact(Cursor cursor) {
        // Columns are looked up by name on every call, so the cursor's projection must include
        // _id, firstName, lastName and number.
        return new Contact(cursor.getString(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("firstName")),
                cursor.getString(cursor.getColumnIndex("lastName")),
                cursor.getString(cursor.getColumnIndex("number")));
    }
}
