/*
 * Borderless dialog that hosts R.layout.dialog_list. The constructor removes the platform title
 * and frame. The setters then fill the layout's own title and button views.
 */
package com.valrinor.chatme.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valrinor.chatme.R;

/**
 * 
 * List Dialog (including with/without title and at most 1 button) 
 */
public class ListDialog extends Dialog {

    protected ListDialog(Context context) {
        super(context);
        
        // requestFeature must run before setContentView, because the window throws once content
        // has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_list);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    /**
     * Shows both the button and its container, so callers need no other visibility change.
     */
    public void setPositiveButton(int buttonName, View.OnClickListener listener) {
        Button posButton = (Button)findViewById(R.id.positive_button);
        posButton.setText(buttonName);
        posButton.setOnClickListener(listener);
        posButton.setVisibility(View.VISIBLE);            
        findViewById(R.id.button_container).setVisibility(View.VISIBLE);
    }
    
    /**
     * Overrides Dialog.setTitle(int) to write into the layout's title view, since the window's own
     * title bar was removed.
     */
    @Override
    public void setTitle(int titleId) {
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(titleId);
    }

}
