/*
 * Key handler that DialogFactory attaches to its dialogs. It swallows the volume, camera and
 * search keys. On Back in the language dialog it notifies the callback and then dismisses the
 * dialog. It reads the factory's current dialogType, callback and dialog fields when a key
 * arrives.
 */
package com.valrinor.chatme.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {

    final DialogFactory owner;
    
    BackKeyListener(DialogFactory owner) {
        this.owner = owner;
    }
    
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = false;
        // Returning true consumes the event, so these hardware keys do nothing while a dialog is
        // showing.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_SEARCH:
            result = true;
            break;
        case KeyEvent.KEYCODE_BACK:
            // 1: language selection
            if (owner.dialogType == 1) {
                if (owner.callback != null) {
                    owner.callback.onBackPressed();
                }
                owner.dialog.dismiss();
            }
            break;
        default:
            break;
        }
        // Back leaves result false, so the dialog's own Back handling still runs after this,
        // including for dialog types other than 1.
        return result;        
    }
}
