/*
 * Single-choice dialog built in code: a ListView whose rows pair each name from
 * R.array.colors_name with a square swatch of the COLORS entry at the same position. When the
 * dialog opens, the row whose RGB matches the initial colour is checked. Tapping any row passes
 * that entry to the listener and dismisses the dialog, and cancelling reports nothing.
 */
package com.norviro.freefly881.lib.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norviro.freefly881.lib.R;

/**
 * Lists the light colours that R.array.colors_name names, each with a swatch, the initial one
 * checked. A tap reports the colour as an ARGB int and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

    /**
     * In the order of R.array.colors_name: red, pink, blue, green, yellow, orange, white, black,
     * gray, cyan, magenta.
     */
    private static final int[] COLORS = new int[]{
            Color.RED,
            Color.rgb(255, 192, 203),
            Color.BLUE,
            Color.GREEN,
            Color.YELLOW,
            Color.rgb(255, 104, 31),
            Color.WHITE,
            Color.BLACK,
            Color.GRAY,
            Color.CYAN,
            Color.MAGENTA
    };

    private OnColorChangedListener listener;
    private int initialColor;

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    public ColorPickerDialog(Context context, String title, int initialColor, OnColorChangedListener listener) {
        super(context);
        this.initialColor = initialColor;
        this.listener = listener;
        setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 24dp converted to pixels, e.g. 48 at density 2; the gap between swatch and text is half
        // of that.
        final int swatchSize = (int) (24 * getContext().getResources().getDisplayMetrics().density);
        // position indexes both names and COLORS, so this array must not have more entries than
        // COLORS.
        String[] names = getContext().getResources().getStringArray(R.array.colors_name);

        ListView colorsList = new ListView(getContext());
        // Giving the list an id lets it save and restore its checked row along with the dialog's
        // state.
        colorsList.setId(android.R.id.list);
        colorsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        colorsList.setAdapter(new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_single_choice, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super reuses convertView, so the swatch is set again on every call and recycled
                // rows keep their own colour.
                TextView view = (TextView) super.getView(position, convertView, parent);
                // A grey outline keeps the white swatch visible on a light background.
                GradientDrawable swatch = new GradientDrawable();
                swatch.setColor(COLORS[position]);
                swatch.setStroke(2, Color.GRAY);
                swatch.setSize(swatchSize, swatchSize);
                view.setCompoundDrawablesWithIntrinsicBounds(swatch, null, null, null);
                view.setCompoundDrawablePadding(swatchSize / 2);
                return view;
            }
        });
        // For example, an initial 0x00FF0000 still checks red (0xFFFF0000); a colour not in COLORS
        // leaves every row unchecked.
        for (int i = 0; i < COLORS.length; i++) {
            // Alpha is left out, as the light colours are stored opaque.
            if ((COLORS[i] & 0xFFFFFF) == (initialColor & 0xFFFFFF)) {
                colorsList.setItemChecked(i, true);
            }
        }
        colorsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // listener is not checked for null, so it must be given. The colour reported is
                // the COLORS entry, with full alpha.
                listener.colorChanged(COLORS[position]);
                dismiss();
            }
        });
        setContentView(colorsList);
    }
}
