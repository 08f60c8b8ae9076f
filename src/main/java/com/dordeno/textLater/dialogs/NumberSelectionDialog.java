package com.dordeno.textLater.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Each constructor passes its arguments straight to the matching Dialog constructor, so plain,
 * themed and cancel-aware creation all work.
 */
public class NumberSelectionDialog extends Dialog{
    public NumberSelectionDialog(Context contacts) {
        super(contacts);
    }

    public NumberSelectionDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public NumberSelectionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void setPhoneNumbers(ArrayList<String> numbers) {

    }
}
