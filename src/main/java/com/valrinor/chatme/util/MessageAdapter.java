package com.valrinor.chatme.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.valrinor.chatme.R;

import java.util.ArrayList;

/**
 * The talk list: one line of text per message, with the speaking character's face beside it.
 */
public class MessageAdapter extends ArrayAdapter<String> {
    /**
     * The face drawable of each line, row for row; -1 for a line without a face.
     */
    private final ArrayList<Integer> faces = new ArrayList<Integer>();

    public MessageAdapter(Context context, int layout, int textViewId) {
        super(context, layout, textViewId);
    }

    public void addMessage(String text, int faceResId) {
        faces.add(faceResId);
        add(text);
    }

    /**
     * Removes the first line that holds this text.
     */
    public void removeMessage(String text) {
        int position = getPosition(text);
        if (position >= 0) {
            faces.remove(position);
            remove(text);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ImageView faceView = (ImageView) view.findViewById(R.id.face_image);
        int faceResId = faces.get(position);
        if (faceResId == -1) {
            faceView.setVisibility(View.INVISIBLE);
        } else {
            faceView.setImageResource(faceResId);
            faceView.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
