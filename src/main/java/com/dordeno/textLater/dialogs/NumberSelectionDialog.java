/*
 * Shows phone number strings as a tappable list inside a dialog, reports the tapped row's position
 * to a registered listener, then closes the dialog.
 */
package com.dordeno.textLater.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class NumberSelectionDialog extends Dialog{
    /**
     * Must be set before any row is tapped, because the click handler calls it directly.
     */
    private DialogInterface.OnClickListener onNumberSelected;

    public NumberSelectionDialog(Context context) {
        super(context);
    }

    public NumberSelectionDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public NumberSelectionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Told the index, in the list given to setPhoneNumbers, of the number tapped.
     */
    public void setOnNumberSelectedListener(DialogInterface.OnClickListener listener) {
        this.onNumberSelected = listener;
    }

    /**
     * Each call builds a new ListView and replaces the dialog's content, so an earlier list is
     * dropped.
     */
    public void setPhoneNumbers(ArrayList<String> numbers) {
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, numbers));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter keeps the list's order, so the row position equals the index in
                // numbers; tapping the second row passes 1.
                onNumberSelected.onClick(NumberSelectionDialog.this, position);
                // The listener runs first, so the dialog is still showing while it handles the
                // selection.
                dismiss();
            }
        });
        setContentView(list);
    }
}
