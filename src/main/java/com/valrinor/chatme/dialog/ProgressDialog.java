/*
 * Borderless dialog around R.layout.dialog_progress whose only setting is a message. The title bar
 * is removed before the layout is set, and the window background is made transparent afterwards.
 */
package com.valrinor.chatme.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valrinor.chatme.R;

/**
 * 
 * Progress Dialog
 */
public class ProgressDialog extends Dialog {
    
    public ProgressDialog(Context context) {
        super(context);
        
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        setContentView(R.layout.dialog_progress);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    /**
     * Takes a string resource id and shows it in the layout's message view.
     */
    public void setMessage(int msgId) {
        TextView msg = (TextView)findViewById(R.id.message);
        msg.setText(msgId);
    }
}
