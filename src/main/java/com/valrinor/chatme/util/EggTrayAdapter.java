/*
 * Adapter for a fixed tray of ten image cells, each showing one of four drawables. addEgg encodes
 * both the cell and the drawable in one id. clear and initEggs reset every cell to the first
 * drawable. getView sizes each cell as a square whose side is chosen once from the screen width.
 */
package com.valrinor.chatme.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valrinor.chatme.R;

public class EggTrayAdapter extends BaseAdapter {
    private Context context;
    /**
     * Ten drawable resource ids, one per cell; the array length fixes getCount.
     */
    private Integer[] eggs;
    private int eggSize;
    private Integer[] eggDrawables = { R.drawable.talk_time_1, R.drawable.talk_time_2, R.drawable.talk_time_3,
            R.drawable.talk_time_4 };

    public EggTrayAdapter(Context c) {
        this.context = c;
        initEggs();

        // In pixels: 800 or more gives 70dp eggs, above 480 gives 30dp, otherwise 25dp.
        final float screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        if (screenWidth >= 800.0f) {
            eggSize = dpToPx(70);
        } else if (screenWidth > 480.0f) {
            eggSize = dpToPx(30);
        } else {
            eggSize = dpToPx(25);
        }
    }

    private int dpToPx(int dp) {
        // Converts using the display density and truncates; for example, 30dp at density 2.0 gives
        // 60 pixels.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return (int) px;
    }

    public void initEggs() {
        eggs = new Integer[10];
        for (int idx = 0; idx < eggs.length; idx++) {
            eggs[idx] = eggDrawables[0];
        }
    }

    /**
     * eggId divided by 4 picks the cell, and the remainder picks the drawable. Example: eggId 9
     * sets cell 2 to talk_time_2. Ids of 40 and above exceed the ten cells, and negative ids give
     * a negative index; both throw ArrayIndexOutOfBoundsException.
     */
    public void addEgg(int eggId) {
        eggs[eggId / eggDrawables.length] = eggDrawables[eggId % eggDrawables.length];
        notifyDataSetChanged();
    }

    public void clear() {
        for (int idx = 0; idx < eggs.length; idx++) {
            eggs[idx] = eggDrawables[0];
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        return eggs.length;
    }

    /**
     * Items carry no object and no id; getView reads the eggs array by position directly.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.egg_tray_item, null);
            imageView = (ImageView) convertView.findViewById(R.id.egg_image);
            // Every cell gets the square size chosen in the constructor.
            imageView.setLayoutParams(new AbsListView.LayoutParams(eggSize, eggSize));
            convertView.setTag(imageView);
        } else {
            imageView = (ImageView) convertView.getTag();
        }
        imageView.setBackgroundResource(eggs[position]);
        return imageView;
    }
}
