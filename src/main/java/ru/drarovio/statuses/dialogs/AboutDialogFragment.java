/*
 * Builds an informational alert dialog that shows an app description and the version returned by
 * Misc.getVersionApp, with two buttons that each send an ACTION_VIEW intent for a market: URI. The
 * positive button opens this app's own details page, identified by the package name of the hosting
 * activity, and the negative button opens a publisher search. If no installed activity handles the
 * market: scheme, the click only logs the ActivityNotFoundException, so the dialog closes with no
 * visible feedback.
 */
package ru.drarovio.statuses.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import ru.drarovio.statuses.R;
import ru.drarovio.utilslibrary.Misc;

public class AboutDialogFragment extends DialogFragment {

    static final String TAG = "AboutDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // построим диалоговое окошко
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The leading and trailing newlines pad the message, and the version is joined to its
        // label with a single space.
        builder.setMessage("\n" + getString(R.string.dlg_message_content) + "\n\n" +
                getString(R.string.dlg_title_content) + " " + Misc.getVersionApp(getActivity()) + "\n");

        builder.setTitle(getResources().getString(R.string.app_title));
        builder.setIcon(android.R.drawable.ic_dialog_info);

        // позитивная кнопка, идем на страничку приложения в маркете
        builder.setPositiveButton(getString(R.string.dlg_pbutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // Only ActivityNotFoundException is caught here, so any other failure from
                    // startActivity propagates out of the click.
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        });

        // негативная кнопка, идем на страничку с программами издателя в маркете
        builder.setNegativeButton(getString(R.string.dlg_nbutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Uri uri = Uri.parse("market://search?q=pub:\"Sample Publisher\"");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        });

        return builder.create();

    }

}
