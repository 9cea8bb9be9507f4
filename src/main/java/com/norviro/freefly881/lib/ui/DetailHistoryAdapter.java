/*
 * Binds a cursor of call-history rows to list rows grouped under sticky day headers. bindView
 * wraps the current row in a HistoryCallCell and fills the date, then updateViewByStatusCode sets
 * the colors, label, icon, size and click behavior for the row's status code. Rows with a
 * recording or voice mail store their cursor position as the status image's tag. A click reads
 * that row back through getItem and plays its path through a PlaybackDialog and PlaybackService,
 * or first offers a chooser when the record path lists several comma-separated files. Header
 * labels compare each call date with today's and yesterday's local midnights, which are fixed when
 * the adapter is built.
 */
package com.norviro.freefly881.lib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.HistoryCallCell;
import com.norviro.freefly881.lib.services.PlaybackService;
import com.norviro.freefly881.lib.ui.widget.PlaybackDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DetailHistoryAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    private static final String TAG = DetailHistoryAdapter.class.getSimpleName();
    /**
     * The *_POSITION constants index colorArrays built in the constructor; incoming and outgoing
     * calls share the same two indices (2 and 3), while missed calls use 0 and 1.
     */
    private static final int INCOMING_CALL_NAME_NUMBER_TEXT_COLOR_POSITION = 2;
    private static final int INCOMING_CALL_DURATION_DATE_TEXT_COLOR_POSITION = 3;
    private static final int OUTCOMING_CALL_NAME_NUMBER_TEXT_COLOR_POSITION = 2;
    private static final int OUTCOMING_CALL_DURATION_DATE_TEXT_COLOR_POSITION = 3;
    private static final int MISSED_CALL_NAME_NUMBER_TEXT_COLOR_POSITION = 0;
    private static final int MISSED_CALL_DURATION_DATE_TEXT_COLOR_POSITION = 1;
    private static final int NULL_BACKGROUND_COLOR_POSITION = 5;
    private static final int RECORD_CALL_BACKGROUND_COLOR_POSITION = 4;
    private Context ctx;
    private LayoutInflater lInflater;
    SimpleDateFormat timeFormat;
    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat dateHeaderFormat;
    /**
     * Local midnight at construction time, with yesterday one day earlier; both are computed once,
     * so the labels keep the construction day until a new adapter is made.
     */
    private Date today;
    private Date yesterday;
    private Resources resources;
    private int[] colorArrays;
    /**
     * Reads the row position that updateViewByStatusCode stored as the view's tag. A record path
     * with no comma plays directly; otherwise it is split on commas and a chooser opens. A null
     * path does nothing.
     */
    private View.OnClickListener playRecordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HistoryCallCell historyCallItem = getItem((Integer) v.getTag());
            String path = historyCallItem.getRecordPath();
            if (path != null) {
                //There is only one record
                if (isThereOnlyOneRecord(path)) {
                    playbackFile(path);
                    //There are few records
                } else {
                    String[] records = path.split(",");
                    createFileDialog(records);
                }
            }
        }
    };

    /**
     * Shows the dialog and then starts the service with the path under the "ff_playback_file_path"
     * extra. The cast requires ctx to be an Activity.
     */
    private void playbackFile(String path) {
        PlaybackDialog playbackDialog = new PlaybackDialog(ctx);
        playbackDialog.show(((Activity) ctx).getFragmentManager(), "PlaybackDialog");
        Intent playbackIntent = new Intent(ctx, PlaybackService.class);
        playbackIntent.putExtra("ff_playback_file_path", path);
        ctx.startService(playbackIntent);
    }

    public DetailHistoryAdapter(Context context) {
        this(context, null, 0);
    }

    /**
     * Caches the inflater, resources, formats and day boundaries used by every bind. Both
     * delegating constructors end here, and the one-argument form starts with no cursor.
     */
    public DetailHistoryAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        ctx = context;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resources = ctx.getResources();
        today = getTodayDate();
        yesterday = getYesterdayDate();
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        Resources res = ctx.getResources();
        dateTimeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
        dateHeaderFormat = new SimpleDateFormat("dd MMM yyyy");
        // Order matters because the *_POSITION constants index this array: 0 and 1 are for missed
        // calls, 2 and 3 for answered calls and voice mail, 4 is the record color, and 5 holds
        // zero.
        colorArrays = new int[]{
                res.getColor(R.color.history_incoming_call),
                res.getColor(R.color.history_incoming_call_date),
                res.getColor(R.color.text_dark_grey),
                res.getColor(R.color.text_grey),
                res.getColor(R.color.history_record_call),
                0 // there is no color in resources by this index
        };
    }


    /**
     * Names and records share the same order, so the tapped index 'which' maps straight back to
     * the full path in records.
     */
    private Dialog createFileDialog(final String[] records) {

        String[] recordsNames = getRecordNames(records);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getResources().getString(R.string.choose_a_record));
        builder.setItems(recordsNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String recordChosen = records[which];
                playbackFile(recordChosen);
            }
        });
        Dialog dialog = builder.show();
        return dialog;
    }

    /**
     * The file name without its extension: "a/b/rec1.wav" gives "rec1".
     */
    private String[] getRecordNames(String[] records) {
        ArrayList<String> recordsNamesList = new ArrayList<String>();
        String bufferRecordName;
        for (String record : records) {
            // Takes the text between the last "/" and the last "." in the path. With no "/", the
            // start is 0. Each path must have a "." after its last "/", or substring throws.
            bufferRecordName = record.substring(record.lastIndexOf("/") + 1, record.lastIndexOf("."));
            recordsNamesList.add(bufferRecordName);
        }
        return recordsNamesList.toArray(new String[recordsNamesList.size()]);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The three child views are looked up once and kept in a ViewHolder tag, so bindView on a
        // recycled row skips findViewById.
        View view = lInflater.inflate(R.layout.item_detail_history, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.statusCallImage = (ImageView) view.findViewById(R.id.status_call_image);
        holder.typeAndDuaration = (TextView) view.findViewById(R.id.typeAndDurationTv);
        holder.date = (TextView) view.findViewById(R.id.dateTv);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // The cell reads the row at the cursor's current position, which CursorAdapter has moved
        // to this item before calling bindView.
        HistoryCallCell thisHistoryCallCell = new HistoryCallCell(cursor);
        String contactName = thisHistoryCallCell.getName();
        StringBuilder contactNameNumber = new StringBuilder();
        if (contactName != null) {
            contactNameNumber.append(contactName).append(", ");
        }
        contactNameNumber.append(thisHistoryCallCell.getNumber());
        holder.typeAndDuaration.setText(contactNameNumber.toString());
        holder.date.setText(dateTimeFormat.format(thisHistoryCallCell.getCallDate()));
        // The duration is treated as milliseconds and formatted as a time of day in the default
        // time zone. In UTC, 65,000 gives "00:01:05"; in a zone one hour ahead the same value
        // gives "01:01:05".
        String duration = timeFormat.format(new Date(thisHistoryCallCell.getCallDuration()));
        boolean isRecordAvailable = thisHistoryCallCell.isRecordAvailable();
        // Passed on so click listeners can fetch this row again through getItem.
        int position = cursor.getPosition();
        updateViewByStatusCode(holder, thisHistoryCallCell.getStatusCode(), duration, isRecordAvailable, position);
    }

    /**
     * Rows are recycled, so each branch sets its own listener and image size over whatever an
     * earlier status left behind. An unknown status matches no case: the label becomes "null, "
     * plus the duration, and the image keeps its previous state.
     */
    private void updateViewByStatusCode(ViewHolder holder, int status, String duration, boolean isRecordAvailable, int position) {
        String statusStr = null;
        switch (status) {
            case HistoryCallCell.INCOMING_CALL_CODE:
                setColorToView(holder, colorArrays[INCOMING_CALL_NAME_NUMBER_TEXT_COLOR_POSITION], colorArrays[INCOMING_CALL_DURATION_DATE_TEXT_COLOR_POSITION]);
                statusStr = ctx.getResources().getString(R.string.incoming);
                if (!isRecordAvailable) {
                    holder.statusCallImage.setOnClickListener(null);
                    holder.statusCallImage.setBackgroundResource(R.drawable.ic_history_incoming_call);
                    holder.statusCallImage.getLayoutParams().height = (int) resources.getDimension(R.dimen.history_status_image_size_dynamic);
                    holder.statusCallImage.getLayoutParams().width = (int) resources.getDimension(R.dimen.history_status_image_size_dynamic);
                } else {
                    // The position tag is what playRecordClickListener reads to find the row's
                    // record path.
                    holder.statusCallImage.setTag(position);
                    holder.statusCallImage.setOnClickListener(playRecordClickListener);
                    holder.statusCallImage.setBackgroundResource(R.drawable.ic_call_play_record);
                    // WRAP_CONTENT lets the play-record drawable take its own size instead of the
                    // fixed status-image dimension used when there is no recording.
                    holder.statusCallImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.statusCallImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                break;
            case HistoryCallCell.OUTCOMING_CALL_CODE:
                setColorToView(holder, colorArrays[OUTCOMING_CALL_NAME_NUMBER_TEXT_COLOR_POSITION], colorArrays[OUTCOMING_CALL_DURATION_DATE_TEXT_COLOR_POSITION]);
                statusStr = ctx.getResources().getString(R.string.outcoming);
                if (!isRecordAvailable) {
                    holder.statusCallImage.setBackgroundResource(R.drawable.ic_history_outcoming_call);
                    holder.statusCallImage.setOnClickListener(null);
                    holder.statusCallImage.getLayoutParams().height = (int) resources.getDimension(R.dimen.history_status_image_size_dynamic);
                    holder.statusCallImage.getLayoutParams().width = (int) resources.getDimension(R.dimen.history_status_image_size_dynamic);
                } else {
                    holder.statusCallImage.setTag(position);
                    holder.statusCallImage.setOnClickListener(playRecordClickListener);
                    holder.statusCallImage.setBackgroundResource(R.drawable.ic_call_play_record);
                    holder.statusCallImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.statusCallImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                break;
            case HistoryCallCell.MISSING_CALL_CODE:
                holder.statusCallImage.setOnClickListener(null);
                holder.statusCallImage.setBackgroundResource(R.drawable.ic_history_missed_call);
                setColorToView(holder, colorArrays[MISSED_CALL_NAME_NUMBER_TEXT_COLOR_POSITION], colorArrays[MISSED_CALL_DURATION_DATE_TEXT_COLOR_POSITION]);
                statusStr = ctx.getResources().getString(R.string.missed_call);
                holder.statusCallImage.getLayoutParams().height = (int) resources.getDimension(R.dimen.history_status_image_size_dynamic);
                holder.statusCallImage.getLayoutParams().width = (int) resources.getDimension(R.dimen.history_status_image_size_dynamic);
                break;
            case HistoryCallCell.INCOMING_VOICE_MAIL_CODE:
            case HistoryCallCell.OUTCOMING_VOICE_MAIL_CODE:
                int callImageBG;
                // Both voice mail directions use the incoming-call colors; only the label and icon
                // differ by direction.
                setColorToView(holder, colorArrays[INCOMING_CALL_NAME_NUMBER_TEXT_COLOR_POSITION], colorArrays[INCOMING_CALL_DURATION_DATE_TEXT_COLOR_POSITION]);
                // 5 is an incoming voice mail, 6 an outgoing one
                if (status == HistoryCallCell.INCOMING_VOICE_MAIL_CODE) {
                    statusStr = ctx.getResources().getString(R.string.voice_mail_incoming);
                    callImageBG = R.drawable.ic_history_incoming_vm;
                } else {
                    statusStr = ctx.getResources().getString(R.string.voice_mail_outcoming);
                    callImageBG = R.drawable.ic_history_outcoming_vm;
                }
                holder.statusCallImage.setBackgroundResource(callImageBG);

                // Every voice mail row gets the play listener; a row whose voice mail path is null
                // does nothing when tapped.
                holder.statusCallImage.setTag(position);
                holder.statusCallImage.setOnClickListener(playVoiceMailClickListener);

                //dynamic layout parameters
                if (FreeFlyApplication.getInstance().screenHeight >= 1776) {
                    holder.statusCallImage.getLayoutParams().height = 180;
                    holder.statusCallImage.getLayoutParams().width = 110;
                } else {
                    if (FreeFlyApplication.getInstance().screenHeight == 480) {
                        holder.statusCallImage.getLayoutParams().height = 75;
                        holder.statusCallImage.getLayoutParams().width = 35;
                    } else {
                        holder.statusCallImage.getLayoutParams().height = 110;
                        holder.statusCallImage.getLayoutParams().width = 60;
                    }

                }
                break;
        }
        // This replaces any text set on the same view earlier in bindView, so the row shows the
        // status label and duration.
        holder.typeAndDuaration.setText(statusStr + ", " + duration);
    }

    /**
     * Works like playRecordClickListener but plays the single voice mail path, with no splitting
     * or chooser.
     */
    private View.OnClickListener playVoiceMailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HistoryCallCell historyCallItem = getItem((Integer) v.getTag());
            String path = historyCallItem.getVoiceMailPath();
            if (path != null) {
                playbackFile(path);
            }
        }
    };

    private void setColorToView(ViewHolder holder, int nameNumberColor, int durationDateColor) {
        holder.typeAndDuaration.setTextColor(nameNumberColor);
        holder.date.setTextColor(durationDateColor);
    }

    /**
     * Recycles convertView through HeaderViewHolder, so only a new header inflates the layout.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = lInflater.inflate(R.layout.sticky_header_contact_history, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        //set header text as the day of the call
        String headerText = getDateStringByDate(getItem(position).getCallDate());
        holder.text.setText(headerText);

        return convertView;
    }

    /**
     * Both tests use strict after(). A call exactly at today's midnight is labeled yesterday, and
     * one exactly at yesterday's midnight gets the formatted date.
     */
    public String getDateStringByDate(Date dateOne) {
        return dateOne.after(today) ?
                ctx.getResources().getString(R.string.today) :
                dateOne.after(yesterday) ?
                        ctx.getResources().getString(R.string.yesterday) :
                        dateHeaderFormat.format(dateOne);
    }

    /**
     * Cuts the current time down to local midnight: the epoch time shifted by the zone's offset
     * is cut to a whole day. For example at 90,000,000 ms in UTC, 90,000,000 % 86,400,000 =
     * 3,600,000, giving 86,400,000.
     */
    private Date getTodayDate() {
        long currentTime = new Date().getTime();
        // getOffset(currentTime) includes any daylight-saving shift in effect at that moment, so
        // the midnight is local for the current date.
        long localTime = currentTime + TimeZone.getDefault().getOffset(currentTime);
        return new Date(currentTime - (localTime % getOneDayLength()));
    }

    private Date getYesterdayDate() {
        return new Date(today.getTime() - getOneDayLength());
    }

    private long getOneDayLength() {
        // 86,400,000 fits in an int and is widened to long for the callers' arithmetic.
        return 1000 * 60 * 60 * 24;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows whose calls share a day label get the same id, so the sticky list places them under
        // one header.
        String headerString = getDateStringByDate(getItem(position).getCallDate());
        return headerString.hashCode();
    }

    @Override
    public HistoryCallCell getItem(int position) {
        // Moves the adapter's shared cursor and builds a new cell on every call. The result is
        // null when the position is out of range, and the callers here use it without a null
        // check.
        Cursor cursor = getCursor();
        HistoryCallCell cell = null;
        if (cursor.moveToPosition(position)) {
            cell = new HistoryCallCell(cursor);
        }
        return cell;
    }

    static class ViewHolder {
        ImageView statusCallImage;
        TextView typeAndDuaration;
        TextView date;
    }

    class HeaderViewHolder {
        TextView text;
    }

    private boolean isThereOnlyOneRecord(String path) {
        // One path with no comma is a single record; any comma means several comma-separated
        // paths.
        return !path.contains(",");
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // Claims the scroll only when the horizontal distance in this step is more than 40;
            // any other scroll is left unhandled.
            return (distanceX > 40);
        }

    }


}
