/*
 * Borderless dialog for a message and up to two buttons, built on R.layout.dialog_custom. The
 * constructor removes the system title and frame. Each setter fills one view in that layout, and
 * the button setters also reveal the button row. ButtonClickListener tells the buttons apart by
 * their ids, positive_button and negative_button.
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
 * Message Dialog (including with/without title and at most 2 buttons) 
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context) {
        super(context);
        
        // The no-title feature has to be requested before setContentView; afterwards the window
        // throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_custom);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    /**
     * msgId is a string resource id, not literal text.
     */
    public void setMessage(int msgId) {
        TextView msg = (TextView)findViewById(R.id.message);
        msg.setText(msgId);
    }
    
    public void setPositiveButton(int buttonName, View.OnClickListener listener) {
        Button posButton = (Button)findViewById(R.id.positive_button);
        posButton.setText(buttonName);
        posButton.setOnClickListener(listener);
        posButton.setVisibility(View.VISIBLE);            
        findViewById(R.id.button_container).setVisibility(View.VISIBLE);
    }
    
    /**
     * Works like setPositiveButton, and calling either setter is enough to show the shared button
     * container.
     */
    public void setNegativeButton(int buttonName, View.OnClickListener listener) {
        Button negButton = (Button)findViewById(R.id.negative_button);
        negButton.setText(buttonName);
        negButton.setOnClickListener(listener);
        negButton.setVisibility(View.VISIBLE);            
        findViewById(R.id.button_container).setVisibility(View.VISIBLE);
    }
    
    /**
     * Writes into the layout's own title view because the window title bar is disabled.
     */
    @Override
    public void setTitle(int titleId) {
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(titleId);
    }
}
