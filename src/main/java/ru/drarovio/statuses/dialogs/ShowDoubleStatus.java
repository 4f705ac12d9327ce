/*
 * Shows a read-only list of similar statuses, passed in as a string array, with a single dismiss
 * button. newInstance stores the array in the fragment's arguments under "items" so the list
 * survives recreation of the fragment, and onCreateDialog reads it back from there.
 */
package ru.drarovio.statuses.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.drarovio.statuses.R;

public class ShowDoubleStatus extends DialogFragment {

    static final String TAG = "ShowDoubleStatus";

    public static ShowDoubleStatus newInstance(String[] items) {
        ShowDoubleStatus frag = new ShowDoubleStatus();
        Bundle args = new Bundle();
        args.putStringArray("items", items);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Похожие статусы");
        // Items get no click handler, so selecting one triggers no action of its own.
        builder.setItems(getArguments().getStringArray("items"), null);
        builder.setNegativeButton(getString(R.string.login_dialog_ok), null);
        return builder.create();

    }
}
