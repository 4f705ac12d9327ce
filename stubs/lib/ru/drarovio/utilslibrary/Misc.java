/*
 * Stand-in for Misc of the maker's own library ru.drarovio.utilslibrary, which no registry serves:
 * only the member the app calls, written from its caller.
 */
package ru.drarovio.utilslibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class Misc {
    static final String TAG = "Misc";

    /** The app's version name from its manifest, "" when it can't be read. */
    public static String getVersionApp(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return "";
        }
    }
}
