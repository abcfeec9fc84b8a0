/*
 * Shared click handler for the buttons DialogFactory wires up. It branches on the factory's
 * current dialogType and reports the outcome through the factory's callback when one is set. It
 * then dismisses the dialog, except that Yes in the two warning types ends the process instead.
 */
package com.valrinor.chatme.dialog;

import android.view.View;
import android.widget.ListView;

import com.valrinor.chatme.R;

class ButtonClickListener implements View.OnClickListener {
    
    final DialogFactory owner;
    
    ButtonClickListener(DialogFactory owner) {
        this.owner = owner;
    }
    
    @Override
    public void onClick(View v) {
        // 0: country selection, 1: language selection
        if (owner.dialogType == 0 ||
                owner.dialogType == 1) {
            if (v.getId() == R.id.positive_button) {
                if (owner.callback != null) {
                    // The result is the checked row of the single-choice list, or
                    // ListView.INVALID_POSITION (-1) if no row is checked.
                    int newSel = ((ListView)owner.dialog.findViewById(R.id.list)).getCheckedItemPosition();
                    owner.callback.onResult(owner.dialogType, newSel);
                }
                owner.dialog.dismiss();
            }
        // 2: disagree warning, 3: close warning
        } else if (owner.dialogType == 2 ||
                owner.dialogType == 3) {
            if (v.getId() == R.id.positive_button) {
                // Yes in the disagree or close warning ends the process at once, with no callback
                // and no dismiss.
                System.exit(0);
            } else if (v.getId() == R.id.negative_button) {
                if (owner.callback != null) {
                    // No reports result 0 and then only closes the dialog.
                    owner.callback.onResult(owner.dialogType, 0);
                }
                owner.dialog.dismiss();
            }
        // 4: version warning
        } else if (owner.dialogType == 4) {
            if (owner.callback != null) {
                // The result is the clicked view's resource id, so the callback compares it with
                // R.id.positive_button or R.id.negative_button to tell OK from Exit.
                owner.callback.onResult(owner.dialogType, v.getId());
            }
            owner.dialog.dismiss();
        // 5: network error
        } else if (owner.dialogType == 5) {
            if (owner.callback != null) {
                // This dialog gets only a positive-button listener, so the id passed here is that
                // of positive_button.
                owner.callback.onResult(owner.dialogType, v.getId());
            }
            owner.dialog.dismiss();
        } 
    }
}
