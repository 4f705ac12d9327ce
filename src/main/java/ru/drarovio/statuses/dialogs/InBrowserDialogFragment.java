/*
 * Asks the user whether to open the site in an external browser; the positive button sends an
 * ACTION_VIEW intent whose URL depends on screen width, and the negative button just cancels. It
 * matches case 1 of Dialogs, but it resolves resources and starts the activity through the
 * fragment itself rather than through a stored context.
 */
package ru.drarovio.statuses.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;

import ru.drarovio.statuses.R;

public class InBrowserDialogFragment extends DialogFragment {

    static final String TAG = "InBrowserDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // построим диалоговое окошко
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage("\n" + getString(R.string.dlg_message_browser) + "\n\n");

        builder.setTitle(getString(R.string.app_title));
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // позитивная кнопка, идем в назначеный браузер
        builder.setPositiveButton(getString(R.string.dlg_pbutton_browser), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // если ширина экрана больше 1024, то отключаем мобильную версию
                    final DisplayMetrics dm = getResources().getDisplayMetrics();
                    final Uri uri;
                    // Compares the display's widthPixels with 1024: a screen 1080 pixels wide gets
                    // the address that turns the mobile version off, while 720 or exactly 1024
                    // opens the site root.
                    if (dm.widthPixels > 1024) {
                        uri = Uri.parse("http://statuses.example/index.php?action=mobiledisable");
                    } else {
                        uri = Uri.parse("http://statuses.example/");
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                } catch (Exception e) {
                    // Any exception, including a missing browser, is only logged, so the dialog
                    // closes without telling the user.
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        });

        // негативная кнопка, ничего не делаем просто выходим
        builder.setNegativeButton(getString(R.string.dlg_nbutton_browser), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // закрываем диалог
                dialog.cancel();
            }
        });

        return builder.create();

    }

}
