/*
 * Robolectric tests of the settings screen, and of how the theme and list effect preferences
 * change MainActivity. typeLogin drives a login dialog through the preference's click listener and
 * its two fields. prefs reads the same default preferences the app writes.
 */
package ru.drarovio.statuses;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarovio.statuses.MainActivityTest.press;
import static ru.drarovio.statuses.MainActivityTest.statusList;

@RunWith(StubRunner.class)
public class PregerencesTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Taps a login entry, types the login and password into its dialog and presses OK. */
    static void typeLogin(Pregerences activity, int dialog, String user, String pass) {
        Preference entry = activity.findPreference("login" + dialog);
        // Calling the registered listener directly opens the same dialog a tap would, without
        // laying out the preference list.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.editUserName)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(pass);
        press(login, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void eachLoginDialogSavesWhatTheAppReads() {
        Pregerences activity = Robolectric.setupActivity(Pregerences.class);
        // Dialogs 9 to 13 write the prefixes s, o, v, m and f in that order, so dialog 9 stores
        // under s_user and s_pass.
        String[] keys = {"s", "o", "v", "m", "f"};
        for (int dialog = 9; dialog <= 13; dialog++) {
            // The padded name checks that the user name is saved trimmed while the password is
            // kept as typed.
            typeLogin(activity, dialog, " user" + dialog + "@mail.ru ", "pass" + dialog);
            assertEquals("user" + dialog + "@mail.ru", prefs.getString(keys[dialog - 9] + "_user", null));
            assertEquals("pass" + dialog, prefs.getString(keys[dialog - 9] + "_pass", null));
        }
    }

    @Test
    public void aMoiMirLoginMustBeAnEmail() {
        // Dialog 12 rejects a user name that is not an e-mail address with a toast and saves
        // nothing.
        typeLogin(Robolectric.setupActivity(Pregerences.class), 12, "mm_user", "mmpass");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Неправильно введено имя пользователя."));
        assertNull(prefs.getString("m_user", null));
    }

    @Test
    public void darkThemeAndListEffectShowInTheLists() {
        // commit writes synchronously, so MainActivity reads both values when it starts.
        prefs.edit().putString("app_theme", "Темная").putString("status_effects", "Fade").commit();
        MainActivity activity = MainActivityTest.start();
        ListView list = statusList(activity);
        assertEquals(Color.BLACK, ((ColorDrawable) list.getBackground()).getColor());
        assertEquals(Color.LTGRAY, ((TextView) list.getChildAt(0).findViewById(R.id.listItemTextStatus)).getCurrentTextColor());
        shadowOf(activity).clickMenuItem(R.id.main_search);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(search).getView()).setText("не");
        press(search, AlertDialog.BUTTON_POSITIVE);
        ListView results = (ListView) activity.findViewById(R.id.searchList);
        StubRunner.waitFor(() -> results.getCount() == 40);
        results.setSelection(10);
        // Advancing the looper 1 ms lets the newly shown rows start their effect; the Fade setting
        // puts an AlphaAnimation on the last visible row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(results.getChildAt(results.getChildCount() - 1)).getAnimations().get(0) instanceof AlphaAnimation);
    }
}
