/*
 * Robolectric tests of adding a status, opened through MainActivity's menu and run against
 * SiteServer under StubRunner. open builds AddStatusActivity from the intent the menu starts and
 * waits for its progress frame to go. saveSiteLogin stores the login that the add screen checks,
 * so tests call it before open. Dialogs and toasts are read through Robolectric's shadows.
 */
package ru.drarovio.statuses;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.drarovio.statuses.activity.AddStatusActivity;
import ru.drarovio.statuses.utils.StatusItem;
import stubserver.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarovio.statuses.MainActivityTest.idle;
import static ru.drarovio.statuses.MainActivityTest.press;

@RunWith(StubRunner.class)
public class AddStatusActivityTest {

    /** Opens AddStatusActivity as the status list's menu does, on the given category. */
    static AddStatusActivity open(int category) {
        MainActivity main = MainActivityTest.start();
        // The category is set before the menu is clicked, so the started intent belongs to it; the
        // spinner preset check relies on this.
        main.lsFragment.setContent(main.getItem(category), 1);
        shadowOf(main).clickMenuItem(R.id.sitem_add_status);
        Intent intent = shadowOf(main).getNextStartedActivity();
        AddStatusActivity activity = Robolectric.buildActivity(AddStatusActivity.class, intent).setup().get();
        StubRunner.waitFor(() -> activity.findViewById(R.id.progressFrame).getVisibility() == View.GONE);
        return activity;
    }

    static void saveSiteLogin(String pass) {
        // "s" is the key prefix that login dialog 9 writes, as PregerencesTest checks.
        SharingTest.login("s", "tester", pass);
    }

    static Menu optionsMenu(MainActivity main) {
        Menu menu = new RoboMenu(main);
        // Builds the options menu through the panel path, so that the visibility being checked
        // reflects the login state at that moment.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    @Test
    public void addStatusIsOfferedOnlyWithASiteLogin() {
        MainActivity main = MainActivityTest.start();
        // Visibility is worked out each time a menu is built, so the same activity offers the item
        // once a login is saved.
        assertFalse(optionsMenu(main).findItem(R.id.sitem_add_status).isVisible());
        saveSiteLogin("secret");
        assertTrue(optionsMenu(main).findItem(R.id.sitem_add_status).isVisible());
    }

    @Test
    public void wrongSiteLoginShowsTheErrorAndRetries() {
        saveSiteLogin("wrong");
        AddStatusActivity activity = open(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorFrame).getVisibility());
        // With the wrong password the error frame replaces the form. After the right password is
        // saved, retry reaches the form without reopening the screen.
        assertEquals("ОШИБКА! Не выполнен вход на сайт statuses.su", ((TextView) activity.findViewById(R.id.errorText)).getText().toString());
        saveSiteLogin("secret");
        activity.findViewById(R.id.retryButton).performClick();
        StubRunner.waitFor(() -> activity.findViewById(R.id.addFrame).getVisibility() == View.VISIBLE);
    }

    @Test
    public void rulesShowUntilDeclinedAndCategoryIsPreset() {
        saveSiteLogin("secret");
        AddStatusActivity activity = open(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addFrame).getVisibility());
        assertEquals("sad_statuses", ((StatusItem) ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem()).icon);
        AlertDialog rules = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Правила добавления статусов", shadowOf(rules).getTitle().toString());
        // Declining the rules with the positive button stores show_rules as false. reset clears
        // the earlier dialog, so the null check sees only what the second open shows.
        press(rules, AlertDialog.BUTTON_POSITIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_rules", true));
        ShadowAlertDialog.reset();
        open(2);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void similarStatusesAreListedOrNoneFound() {
        saveSiteLogin("secret");
        AddStatusActivity activity = open(0);
        EditText status = (EditText) activity.findViewById(R.id.editSatusText);
        status.setText("Зима пришла опять");
        activity.findViewById(R.id.checkDoubleButton).performClick();
        // The dialog fragment appears once the similarity check finishes; idle then lets it build
        // its AlertDialog before the first match is read.
        StubRunner.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DoubleStatusDialog") != null);
        idle();
        AlertDialog similar = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Зима пришла, а шапку я так и не нашёл.", similar.getListView().getAdapter().getItem(0).toString());

        status.setText("Кукушка");
        activity.findViewById(R.id.checkDoubleButton).performClick();
        StubRunner.waitFor(() -> "Похожих статусов не найдено.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aWrongCodeStaysAndTheRightOneAddsTheStatus() throws Exception {
        saveSiteLogin("secret");
        // Category 40's page is fetched at the end to find the newly added status.
        AddStatusActivity activity = open(40);
        StubRunner.waitFor(() -> ((ImageView) activity.findViewById(R.id.imageView)).getDrawable() != null);
        ((EditText) activity.findViewById(R.id.editSatusText)).setText("Устал, но доволен.");
        ((EditText) activity.findViewById(R.id.codeTextEdit)).setText("abcd");
        activity.pressOk(null);
        StubRunner.waitFor(() -> "Введен неверный код безопасности".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        ImageView captcha = (ImageView) activity.findViewById(R.id.imageView);
        Drawable shown = captcha.getDrawable();
        activity.findViewById(R.id.refreshButton).performClick();
        // Refresh loads a new code image asynchronously: the old drawable stays until the new one
        // arrives, and SiteServer.lastCaptcha gives the code of the latest image.
        assertSame(shown, captcha.getDrawable());
        StubRunner.waitFor(() -> captcha.getDrawable() != shown);
        ((EditText) activity.findViewById(R.id.codeTextEdit)).setText(SiteServer.lastCaptcha());
        activity.pressOk(null);
        // The screen finishes only after the site accepts the status; the wrong code earlier left
        // it open.
        StubRunner.waitFor(activity::isFinishing);
        assertEquals("Статус успешно добавлен на сайт.", ShadowToast.getTextOfLatestToast());
        assertTrue(Jsoup.connect("http://statuses.su/status_tired/").get().text().contains("Устал, но доволен."));
    }
}
