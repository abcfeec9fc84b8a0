/*
 * Receives Back presses and button results from the dialogs DialogFactory builds.
 */
package com.valrinor.chatme.dialog;

/**
 * 
 * Dialog callback 
 */
public interface DialogCallback {
    public void onBackPressed();
    
    public void onResult(int dialogType, int result);
}
