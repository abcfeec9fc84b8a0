/*
 * Adapter that shows a fixed array of strings as checkable rows for the single-choice lists built
 * by DialogFactory. It does not store which row is checked. Each row's check mark is read from the
 * parent ListView's checked position whenever the row is bound.
 */
package com.valrinor.chatme.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.valrinor.chatme.R;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * List Item Adapter (with checkbox) 
 */
public class CheckedItemAdapter extends BaseAdapter {
    private List items;
    private Context context;
    
    
    public CheckedItemAdapter(Context c, String[] objects) {
        context = c;
        // Arrays.asList returns a fixed-size list backed by the array, so rows cannot be added or
        // removed later.
        items = Arrays.asList(objects);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView textItem;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dialog_item, null);
            textItem = (CheckedTextView)convertView.findViewById(R.id.text_item);
            // The CheckedTextView is cached in the tag, so recycled rows skip findViewById.
            convertView.setTag(textItem);
         } else {
             textItem = (CheckedTextView)convertView.getTag();
         }
        textItem.setText((String)getItem(position));
        
        // The parent is cast to ListView, so this adapter works only inside a ListView. Setting
        // the check state on every bind stops a recycled row from keeping an old check.
        if (position == ((ListView)parent).getCheckedItemPosition()) {
            textItem.setChecked(true);
        } else {
            textItem.setChecked(false);
        }
        return convertView;
    }
}
