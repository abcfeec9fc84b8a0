/*
 * Feeds the gallery one image per character, counted by the name array and filled from the face
 * array, and reuses views as they scroll. isComplete reads each character's stored puzzle panels
 * through AppPreferences.
 */
package com.valrinor.chatme.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.valrinor.chatme.R;

/**
 * The character gallery: one picture per name in character_name, taken from character_face.
 */
public class CharacterAdapter extends BaseAdapter {
    private final Context context;
    private final int[] faces;

    public CharacterAdapter(Context context) {
        this.context = context;
        // The count comes from the names, so extra entries in the face array are never shown.
        faces = new int[context.getResources().getStringArray(R.array.character_name).length];
        TypedArray array = context.getResources().obtainTypedArray(R.array.character_face);
        for (int i = 0; i < faces.length; i++) {
            // An entry that is not a resource reference gives -1.
            faces[i] = array.getResourceId(i, -1);
        }
        array.recycle();
    }

    public int getCount() {
        return faces.length;
    }

    public Object getItem(int position) {
        return faces[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A view offered for reuse is rebound. Only when none is offered is a new one built, with
        // wrap-content gallery params.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        imageView.setImageResource(faces[position]);
        return imageView;
    }

    /**
     * Redraws the gallery after the character's score changed.
     */
    public void refresh(int character) {
        notifyDataSetChanged();
    }

    /**
     * Whether every character's puzzle is revealed, no panel left on any.
     */
    public boolean isComplete() {
        AppPreferences preferences = new AppPreferences(context);
        // A character never played still has all nine panels, so this stays false until every
        // index is cleared. With no characters it returns true.
        for (int i = 0; i < faces.length; i++) {
            if (!preferences.getPanels(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
