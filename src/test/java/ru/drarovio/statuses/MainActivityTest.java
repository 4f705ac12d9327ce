/*
 * Robolectric tests of the main screen under StubRunner, plus helpers that the other test classes
 * import. start builds MainActivity and waits until the first category's statuses show. idle runs
 * queued main-looper work, which dialog listeners and list layout need before anything is
 * asserted. contextMenu and swipe act out a long press and a fling as touch input would. Tests
 * that start the activity twice see the preferences and seen-status state left by the first
 * instance.
 */
package ru.drarovio.statuses;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.drarovio.statuses.utils.StatusItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StubRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup runs create, start and resume. Statuses load asynchronously, so callers must wait
        // before reading the list.
        waitForStatuses(activity);
        return activity;
    }

    static ListView statusList(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.statusList);
    }

    static void waitForStatuses(MainActivity activity) {
        final ListView list = statusList(activity);
        // Requiring the progress frame to be gone as well as rows present waits out a load still
        // in progress.
        StubRunner.waitFor(() -> list.getCount() > 0 && activity.findViewById(R.id.progressFrame).getVisibility() == View.GONE);
    }

    static String text(ListView list, int position) {
        return ((StatusItem) list.getAdapter().getItem(position)).text;
    }

    /** Long-presses a row and picks the context menu item with that title, as a user does. */
    static void contextMenu(ListView list, int position, int title) {
        // setSelection plus idle lays the row out. Subtracting the first visible position turns
        // the adapter position into a child index, so position 1 with row 0 on top is child 1.
        list.setSelection(position);
        idle();
        assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String wanted = list.getContext().getString(title);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (wanted.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // Fails loudly when no context menu entry has that title, instead of clicking nothing.
        throw new AssertionError("no context menu item " + wanted);
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Presses a dialog button; its listener runs on the next pass of the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static void swipe(MainActivity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // One down, four moves and one up over 50 ms at a fixed y of 200. From 300 to 20 the moves
        // land on 230, 160, 90 and 20: a 280 px leftward fling with no vertical speed, past
        // MainActivity's 100 px threshold.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 4; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 200, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void startsOnFirstCategoryAndLoadsItsNextPageAtTheEnd() {
        MainActivity activity = start();
        assertEquals("Про любовь", activity.lsFragment.sectionItem.text);
        // The first page holds five rows. Reaching the list's end loads page 2 and the count
        // becomes 7, with pages and page both 2.
        StubRunner.waitFor(() -> statusList(activity).getCount() == 7);
        assertEquals(2, activity.lsFragment.pages);
        assertEquals(2, activity.lsFragment.page);
        assertTrue(text(statusList(activity), 0).startsWith("Любовь не ищут"));
    }

    @Test
    public void statusesSeenBeforeAreNoLongerMarkedNew() {
        // Two starts in one test: the first shows the top status as new and the second as seen, so
        // the seen mark outlives the activity.
        assertTrue(((StatusItem) statusList(start()).getAdapter().getItem(0)).notsee);
        assertFalse(((StatusItem) statusList(start()).getAdapter().getItem(0)).notsee);
    }

    @Test
    public void categoryListAndSwipesChangeTheCategory() {
        MainActivity activity = start();
        ListView categories = (ListView) activity.findViewById(R.id.categoryList);
        // One drawer row per Features entry, 62 in all.
        assertEquals(62, categories.getCount());
        categories.performItemClick(categories.getChildAt(2), 2, 2);
        waitForStatuses(activity);
        assertEquals("Грустные", activity.lsFragment.sectionItem.text);
        assertEquals(3, activity.lsFragment.pages);
        assertEquals("Иногда молчание говорит больше, чем слова.", text(statusList(activity), 0));

        // A leftward swipe moves from category 2 to 3; two rightward swipes then step back to 1.
        swipe(activity, 300, 20);
        waitForStatuses(activity);
        assertEquals(3, activity.lsFragment.sectionItem.id);
        assertEquals("Не беси меня, я и так на пределе.", text(statusList(activity), 0));
        swipe(activity, 20, 300);
        swipe(activity, 20, 300);
        waitForStatuses(activity);
        assertEquals(1, activity.lsFragment.sectionItem.id);
    }

    @Test
    public void matFilterHidesStarredStatuses() {
        // The filter goes into preferences before start so the list is built with it; category 3
        // then shows 2 rows.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("mat_filter", true).commit();
        MainActivity activity = start();
        activity.lsFragment.setContent(activity.getItem(3), 1);
        waitForStatuses(activity);
        assertEquals(2, statusList(activity).getCount());
    }

    @Test
    public void emptyCategoryShowsErrorFrameWithRetry() {
        MainActivity activity = start();
        // Category 19 yields no statuses, so the error frame shows. Retry shows the progress frame
        // at once and ends on the error frame again.
        activity.lsFragment.setContent(activity.getItem(19), 1);
        View errorFrame = activity.findViewById(R.id.errorFrame);
        StubRunner.waitFor(() -> errorFrame.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressFrame).getVisibility());
        StubRunner.waitFor(() -> errorFrame.getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchShowsResultsWithIconsAndMoreOnScrolling() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.main_search);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("не");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The positive button swaps in the search fragment and hides the status list.
        assertTrue(activity.lsrFragment.isVisible());
        assertFalse(activity.lsFragment.isVisible());
        final ListView results = (ListView) activity.findViewById(R.id.searchList);
        StubRunner.waitFor(() -> results.getCount() == 40);
        StatusItem first = (StatusItem) results.getAdapter().getItem(0);
        assertEquals("status_about_love_sex", first.icon);
        assertTrue(first.icon_id > 0);
        results.setSelection(39);
        // Selecting the last of the first 40 results reaches the end, so more are requested and
        // the count grows to 58.
        StubRunner.waitFor(() -> results.getCount() == 58);

        shadowOf(activity).clickMenuItem(R.id.main_search);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("кофе");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // A new query from the menu replaces the earlier results rather than appending to them,
        // leaving the 2 matches.
        StubRunner.waitFor(() -> results.getCount() == 2);

        // Called directly, without the menu's reset of result_from and search_start. A query with
        // no matches shows the no-results toast and empties the list.
        activity.lsrFragment.searchContent("ничегошеньки");
        StubRunner.waitFor(() -> getString(R.string.toast_search_nores).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, results.getCount());
    }

    static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void favouritesAreAddedOnceShownAndDeleted() {
        MainActivity activity = start();
        String status = text(statusList(activity), 1);
        // Adding the same status twice gives the duplicate toast the second time, and the
        // favourites list then holds it once.
        contextMenu(statusList(activity), 1, R.string.mi_favorite);
        assertEquals(getString(R.string.toast_add_favorites), ShadowToast.getTextOfLatestToast());
        contextMenu(statusList(activity), 1, R.string.mi_favorite);
        assertEquals(getString(R.string.toast_add_favorites_double), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.main_favorites);
        idle();
        assertTrue(activity.lfFragment.isVisible());
        final ListView favorites = (ListView) activity.findViewById(R.id.favoritesList);
        StubRunner.waitFor(() -> favorites.getCount() == 1);
        assertEquals(status, text(favorites, 0));
        // Deleting removes the row at once; updateList reloads the favourites and still finds
        // none.
        contextMenu(favorites, 0, R.string.mi_delete);
        assertEquals(0, favorites.getCount());
        assertEquals(getString(R.string.toast_del_favorites), ShadowToast.getTextOfLatestToast());
        activity.lfFragment.updateList();
        StubRunner.waitFor(() -> activity.findViewById(R.id.favoritesList).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) activity.findViewById(R.id.favoritesList)).getCount());
    }

    @Test
    public void copyAndShareAStatus() {
        MainActivity activity = start();
        String status = text(statusList(activity), 0);
        contextMenu(statusList(activity), 0, R.string.mi_copy_as_text);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(status, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        contextMenu(statusList(activity), 0, R.string.mi_share);
        // Sharing starts a chooser whose wrapped ACTION_SEND intent carries the status text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(status, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void postCardIsMadeByItsAppOrItsStorePageOffered() {
        MainActivity activity = start();
        contextMenu(statusList(activity), 0, R.string.mi_make_post);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // With the post card package absent, the offer dialog's positive button opens its store
        // page. After installPackage, the same menu item starts MAKE_POST_CARD with the text
        // instead.
        press(offer, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=ru.drarovio.postcard", shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo postcard = new PackageInfo();
        postcard.packageName = "ru.drarovio.postcard";
        shadowOf(activity.getPackageManager()).installPackage(postcard);
        contextMenu(statusList(activity), 0, R.string.mi_make_post);
        Intent make = shadowOf(activity).getNextStartedActivity();
        assertEquals("MAKE_POST_CARD", make.getAction());
        assertEquals(text(statusList(activity), 0), make.getStringExtra("text"));
    }

    @Test
    public void bookmarkReturnsToTheCategoryAndPage() {
        MainActivity activity = start();
        // The bookmark is taken after page 2 has loaded, so it records category 0 and page 2.
        // Opening it later shows only page 2's 2 rows.
        StubRunner.waitFor(() -> activity.lsFragment.page == 2);
        shadowOf(activity).clickMenuItem(R.id.sitem_bookmark);
        assertEquals(getString(R.string.toast_bookmarked), ShadowToast.getTextOfLatestToast());
        activity.lsFragment.setContent(activity.getItem(2), 1);
        waitForStatuses(activity);
        shadowOf(activity).clickMenuItem(R.id.main_bookmark);
        waitForStatuses(activity);
        assertEquals(0, activity.lsFragment.sectionItem.id);
        assertEquals(2, activity.lsFragment.page);
        assertEquals(2, statusList(activity).getCount());

        // A new activity opens at the bookmarked category because onCreate ends with openBookmark.
        MainActivity again = start();
        assertEquals(0, again.lsFragment.sectionItem.id);
        assertEquals("Любить — это не смотреть друг на друга, а смотреть в одну сторону.", text(statusList(again), 0));
    }

    @Test
    public void aboutShowsTheVersionAndBrowserDialogOpensTheSite() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.sitem_about);
        idle();
        // Dialogs built in menu handlers appear only after idle.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Версия 1.0"));
        shadowOf(activity).clickMenuItem(R.id.main_browser);
        idle();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://statuses.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
