/*
 * Robolectric tests of posting a status to the four networks, one at a time from the status
 * context menu or all at once from ShareAllStatusesActivity, run by StubRunner against the local
 * SiteServer. Each test stores network logins in the default shared preferences, starts
 * MainActivity through MainActivityTest.start and picks a context-menu item on a status row. It
 * then waits for the toast that ends the app's background post and reads back what SiteServer
 * recorded. Logins must be stored before the menu action that reads them, because the sharing code
 * takes them from the preferences at that moment.
 */
package ru.drarovio.statuses;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.drarovio.statuses.activity.ShareAllStatusesActivity;
import stubserver.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarovio.statuses.MainActivityTest.contextMenu;
import static ru.drarovio.statuses.MainActivityTest.getString;
import static ru.drarovio.statuses.MainActivityTest.statusList;
import static ru.drarovio.statuses.MainActivityTest.text;

@RunWith(StubRunner.class)
public class SharingTest {

    /**
     * Stores a network's credentials under prefix_user and prefix_pass, with prefix one of o, v, m
     * or f as the tests pair them with menu items. commit writes synchronously, so the next menu
     * action already sees the values.
     */
    static void login(String prefix, String user, String pass) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(prefix + "_user", user).putString(prefix + "_pass", pass).commit();
    }

    /**
     * Polls StubRunner.waitFor until the latest toast's text equals the string resource, failing
     * with "timed out" after about 10 s. A toast left from an earlier step matches just as well,
     * which is why callers reset ShadowToast before a repeated expectation.
     */
    static void waitForToast(int text) {
        StubRunner.waitFor(() -> getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void postsAStatusToEachNetworkFromItsMenu() {
        login("o", "ok_user", "okpass");
        login("v", "vk@example.ru", "vkpass");
        login("m", "mm_user@mail.ru", "mmpass");
        login("f", "fb@example.ru", "fbpass");
        MainActivity activity = MainActivityTest.start();
        // items[i] and accounts[i] belong together: the host and user under which SiteServer must
        // record the status posted from row i.
        int[] items = {R.string.mi_share_classmates, R.string.mi_share_vkontakte, R.string.mi_share_moimir, R.string.mi_share_facebook};
        String[][] accounts = {{"m.ok.ru", "ok_user"}, {"m.vk.com", "vk@example.ru"}, {"m.my.mail.ru", "mm_user@mail.ru"},
                {"m.facebook.com", "fb@example.ru"}};
        for (int i = 0; i < items.length; i++) {
            // Without the reset, the previous pass's identical success toast would end the wait at
            // once, before this post reached the server.
            ShadowToast.reset();
            // Row i goes to network i, so every network receives a different row's text, and a
            // post to the wrong account or from the wrong row fails the comparison below.
            contextMenu(statusList(activity), i, items[i]);
            waitForToast(R.string.toast_status_ok);
            // SiteServer.status gives null until that account saved a status, so a post that never
            // arrived also fails here.
            assertEquals(text(statusList(activity), i), SiteServer.status(accounts[i][0], accounts[i][1]));
        }
    }

    @Test
    public void wrongOrMissingLoginsAreReported() {
        // Wrong passwords for three networks; for Мой мир the user lacks the domain part while its
        // password is right.
        login("o", "ok_user", "wrong");
        login("v", "vk@example.ru", "wrong");
        login("m", "mm_user", "mmpass");
        login("f", "fb@example.ru", "wrong");
        MainActivity activity = MainActivityTest.start();
        int[] items = {R.string.mi_share_classmates, R.string.mi_share_vkontakte, R.string.mi_share_facebook};
        for (int item : items) {
            ShadowToast.reset();
            // No reset is needed between the first three passes' waits only because each starts
            // after a reset; all three expect the same login-error toast.
            contextMenu(statusList(activity), 0, item);
            waitForToast(R.string.toast_status_err_login);
        }
        // Мой мир is expected to give the general error toast, not the login error the other
        // networks give, both for a user without a domain and, below, for a wrong password.
        contextMenu(statusList(activity), 0, R.string.mi_share_moimir);
        waitForToast(R.string.toast_status_err);
        login("m", "mm_user@mail.ru", "wrong");
        ShadowToast.reset();
        contextMenu(statusList(activity), 0, R.string.mi_share_moimir);
        waitForToast(R.string.toast_status_err);

        // With empty credentials the toast is read at once, without waiting, so this case must be
        // reported synchronously, before any network work.
        login("o", "", "");
        contextMenu(statusList(activity), 0, R.string.mi_share_classmates);
        assertEquals(getString(R.string.toast_status_setting), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuContextItemsFollowTheNetworkSettings() {
        // Hiding ВКонтакте in the settings must remove its item from the status context menu.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_vkontakte", false).commit();
        MainActivity activity = MainActivityTest.start();
        try {
            contextMenu(statusList(activity), 0, R.string.mi_share_vkontakte);
            // contextMenu is expected to fail with an AssertionError naming the missing item; if
            // it returns instead, this IllegalStateException is not caught below and fails the
            // test.
            throw new IllegalStateException("the hidden item is offered");
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage().contains(getString(R.string.mi_share_vkontakte)));
        }
    }

    /**
     * setup runs create, start, resume and makes the activity visible; the returned controller
     * lets a test pause, resume or recreate it later.
     */
    static ActivityController<ShareAllStatusesActivity> shareAll(Intent intent) {
        return Robolectric.buildActivity(ShareAllStatusesActivity.class, intent).setup();
    }

    @Test
    public void shareAllPostsToEachTickedNetworkAndCloses() {
        // Only Одноклассники gets a right password, ВКонтакте a wrong one and Мой мир none, so the
        // summary must mix a success, a login error and a missing-settings error.
        login("o", "ok_user", "okpass");
        login("v", "vk@example.ru", "wrong");
        MainActivity main = MainActivityTest.start();
        contextMenu(statusList(main), 0, R.string.mi_share_edit_set);
        // Robolectric only records the activity the menu item starts, so its intent is taken from
        // the shadow and launched here by hand.
        ShareAllStatusesActivity activity = shareAll(shadowOf(main).getNextStartedActivity()).get();
        TextView edit = (TextView) activity.findViewById(R.id.statusEditText);
        // The screen opens holding the chosen row's text, which is then replaced before sending.
        assertEquals(text(statusList(main), 0), edit.getText().toString());
        edit.setText("Всем привет!");
        for (int id : new int[] {R.id.classmatesCheckBox, R.id.vkontakteCheckBox, R.id.moimirCheckBox}) {
            ((CheckBox) activity.findViewById(id)).setChecked(true);
        }
        // The posts run in the background; the activity finishing is what marks them all done.
        activity.pressOk(null);
        StubRunner.waitFor(activity::isFinishing);
        // The expected summary has one line per ticked network, each with the network's name and
        // its outcome.
        assertEquals("Одноклассники: Статус установлен.\nВКонтакте: ОШИБКА. Не правильный логин или пароль.\n"
                + "Мой мир: ОШИБКА. Не настроенны логин/пароль.", ShadowToast.getTextOfLatestToast());
        // Only the account that logged in received the edited text.
        assertEquals("Всем привет!", SiteServer.status("m.ok.ru", "ok_user"));
    }

    @Test
    public void shareAllWithNothingTickedHintsAndKeepsEditedTextOverARestart() {
        // Started straight from an intent with a status extra, without MainActivity.
        ActivityController<ShareAllStatusesActivity> controller = shareAll(new Intent().putExtra("status", "Первый"));
        ShareAllStatusesActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.statusEditText)).setText("Второй");
        // With nothing ticked, the hint toast shows at once and the screen must stay open.
        activity.pressOk(null);
        assertEquals(getString(R.string.social_dialog_nochecked), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // recreate runs the save-and-restore cycle of a configuration change; the edited text, not
        // the intent's extra, must survive it.
        controller.recreate();
        assertEquals("Второй", ((TextView) controller.get().findViewById(R.id.statusEditText)).getText().toString());
    }

    @Test
    public void adBannerShowsUntilAdsAreSwitchedOff() {
        ActivityController<ShareAllStatusesActivity> controller = shareAll(new Intent().putExtra("status", "x"));
        LinearLayout banner = (LinearLayout) controller.get().findViewById(R.id.socialFrameReklama);
        // The AdBanner used here adds one placeholder view to the frame when the screen loads its
        // ad.
        assertEquals(1, banner.getChildCount());
        ((ApplicationEx) RuntimeEnvironment.getApplication()).adParams.setAdShow(false);
        // After adShow is switched off on the application's AdParams, a pause and resume cycle is
        // what must make the screen hide the frame.
        controller.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
