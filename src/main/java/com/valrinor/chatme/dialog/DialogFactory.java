/*
 * Builds one of six preconfigured dialogs chosen by an integer type. It records that type, the
 * callback and the built dialog in package-visible fields. ButtonClickListener and BackKeyListener
 * each hold this factory and read those fields when an event arrives. They therefore act on the
 * most recently created dialog. Types 0 and 1 are ListDialogs with a single-choice list, types 2
 * to 5 are MessageDialogs, and any other type returns null.
 */
package com.valrinor.chatme.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;

import com.valrinor.chatme.R;
import com.valrinor.chatme.util.AppPreferences;

/**
 * 
 * Dialog Factory (including List dialog, Message dialog...)
 */
public class DialogFactory {
    /**
     * Last type passed to createDialog. The shared listeners read it when an event happens, not
     * when the dialog was built.
     */
    int dialogType;
    DialogCallback callback;
    private Context context;
    Dialog dialog;
    
    /**
     * One listener instance serves every dialog this factory creates.
     */
    private View.OnClickListener buttonListener = new ButtonClickListener(this);

    private DialogInterface.OnKeyListener keyListener = new BackKeyListener(this);
    
    
    public DialogFactory(Context context, DialogCallback callback) {
        this.callback = callback;
        this.context = context;
    }
    
    /**
     * Collects language names for the stored country index from up to three parallel string
     * arrays. It stops at the first array whose entry for that country is empty. Example: with
     * names A and B in the first two arrays and an empty third entry, lanStr becomes "A;B;" and
     * split yields two items, because split drops trailing empty strings. If the first entry is
     * already empty, the result is a one-element array holding an empty string. A name containing
     * a semicolon would become several rows.
     */
    private String[] loadLanguageNames(Context context) {
        AppPreferences pref = new AppPreferences(context);
        int countryIndex = pref.getCountryIndex();
        Resources res = context.getResources();     
        String lanStr = "";
        String[] lanArray = null;
        // filter all three list
        for (int sel = 0; sel < 3; sel++) {
            if (sel == 0) {
                lanArray = res.getStringArray(R.array.language_names_1);
            } else if (sel == 1) {
                lanArray = res.getStringArray(R.array.language_names_2);
            } else if (sel == 2) {
                lanArray = res.getStringArray(R.array.language_names_3);
            }
            // filter out empty and null lan names
            if (lanArray[countryIndex] != null && !lanArray[countryIndex].equals("")) {
                lanStr += lanArray[countryIndex] + ";";
            } else {
                break;
            }
        }
        return lanStr.split(";");
    }
    
    /**
     * pos is the row to check in the list dialogs; the message types ignore it.
     */
    public Dialog createDialog(int type, int pos) {
        dialogType = type;
        
        switch(type) {
        case 0: // country selection
            dialog = new ListDialog(context);
            // The dialog is not cancelable and BackKeyListener does nothing for type 0, so only OK
            // closes the country list.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.country_select);
            String[] items = context.getResources().getStringArray(R.array.countries); 
            CheckedItemAdapter adapter = new CheckedItemAdapter(context, items);
            ListView list = (ListView)dialog.findViewById(R.id.list);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(adapter);
            // Scrolls so the checked row appears four rows below the first visible one; for
            // example, pos 10 puts row 6 at the top.
            list.setSelection(pos - 4);
            list.setItemChecked(pos, true);
            ((ListDialog)dialog).setPositiveButton(R.string.ok, buttonListener);
            ((ListDialog)dialog).setOnKeyListener(keyListener);
            break;
        case 1: // language selection
            dialog = new ListDialog(context);
            // Unlike the country list, this one stays cancelable, and on Back, BackKeyListener
            // calls onBackPressed before dismissing.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.language_select);
            // The names depend on the country index saved in AppPreferences, so the country must
            // be stored before this dialog is built.
            String[] lanItems = loadLanguageNames(context);
            adapter = new CheckedItemAdapter(context, lanItems);     
            list = (ListView)dialog.findViewById(R.id.list);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(adapter);
            list.setItemChecked(pos, true);
            ((ListDialog)dialog).setPositiveButton(R.string.ok, buttonListener);
            ((ListDialog)dialog).setOnKeyListener(keyListener);
            break;
        case 2: // disagree warning
            // Types 2 and 3 differ only in their message text; both have Yes and No buttons.
            dialog = new MessageDialog(context);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.warning);
            ((MessageDialog)dialog).setMessage(R.string.disagree_warning);
            ((MessageDialog)dialog).setPositiveButton(R.string.yes, buttonListener);
            ((MessageDialog)dialog).setNegativeButton(R.string.no, buttonListener);
            ((MessageDialog)dialog).setOnKeyListener(keyListener);
            break;
        case 3: // close warning
            dialog = new MessageDialog(context);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.warning);
            ((MessageDialog)dialog).setMessage(R.string.close_warning);
            ((MessageDialog)dialog).setPositiveButton(R.string.yes, buttonListener);
            ((MessageDialog)dialog).setNegativeButton(R.string.no, buttonListener);
            ((MessageDialog)dialog).setOnKeyListener(keyListener);
            break; 
        case 4: // version warning
            dialog = new MessageDialog(context);
            // The version warning and the network error cannot be cancelled, so pressing a button
            // is the only way out.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.warning);
            ((MessageDialog)dialog).setMessage(R.string.version_warning);
            ((MessageDialog)dialog).setPositiveButton(R.string.ok, buttonListener);
            ((MessageDialog)dialog).setNegativeButton(R.string.exit, buttonListener);
            ((MessageDialog)dialog).setOnKeyListener(keyListener);
            break;
        case 5: // network error
            dialog = new MessageDialog(context);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.warning);
            ((MessageDialog)dialog).setMessage(R.string.network_error_try_again);
            ((MessageDialog)dialog).setPositiveButton(R.string.ok, buttonListener);
            ((MessageDialog)dialog).setOnKeyListener(keyListener);
            break;
        default:
            // Unknown types return null and leave the dialog field unchanged, although dialogType
            // has already been overwritten above.
            return null;
        }
        return dialog;
    }
}
