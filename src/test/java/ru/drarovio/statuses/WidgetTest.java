/*
 * Robolectric tests of the home-screen widget: each test places one WidgetProvider widget, drives
 * UpdateWidgetService by hand and checks both what the widget shows and what is kept in the
 * default shared preferences under keys ending in id + 100. Robolectric neither fires alarms nor
 * runs started services, so tick sends the scheduled alarm's PendingIntent and runService builds
 * the service whose start the app requested. A finished load is detected by removing the widget's
 * stored text first and waiting until it is written again. PartialUpdates supplies the partial
 * widget updates the app relies on.
 */
package ru.drarovio.statuses;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.drarovio.statuses.activity.ShareAllStatusesActivity;
import ru.drarovio.statuses.widget.UpdateWidgetService;
import ru.drarovio.statuses.widget.WidgetProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarovio.statuses.MainActivityTest.getString;
import static ru.drarovio.statuses.MainActivityTest.idle;
import static ru.drarovio.statuses.MainActivityTest.press;

@RunWith(StubRunner.class)
@Config(shadows = WidgetTest.PartialUpdates.class)
public class WidgetTest {
    /** The platform's partial update, which Robolectric lacks: the new views join the widget's last ones. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reads ShadowAppWidgetManager's private widgetInfos map and each entry's
            // lastRemoteViews by reflection, so it depends on those field names.
            Map<Integer, Object> infos = ReflectionHelpers.getField(this, "widgetInfos");
            RemoteViews last = ReflectionHelpers.getField(infos.get(appWidgetId), "lastRemoteViews");
            // mergeRemoteViews adds the new actions onto the stored views in place, so text set by
            // one partial update and a click handler set by another both stay; with no earlier
            // views the partial ones are used alone.
            if (last != null) last.mergeRemoteViews(views);
            updateAppWidget(appWidgetId, last != null ? last : views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;
    /**
     * The placed widget's id from createWidget; preference keys use id + 100.
     */
    private int id;

    @Before
    public void placeWidget() {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        // Drains the main-looper work that placing the widget started.
        idle();
    }

    /** Chooses the widget's categories in its configure step, as the user does. */
    void chooseCategories(int... positions) {
        // Pregerences is started as the widget's configure activity with the widget id; it must
        // answer RESULT_OK and leave a multi-choice dialog in which the given positions are
        // clicked and the positive button saves them.
        Pregerences configure = Robolectric.buildActivity(Pregerences.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(configure).getResultCode());
        AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        for (int position : positions) shadowOf(dialog).clickOnItem(position);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Runs the service as the started intent asks and, when it loads, waits for the widget's new status. */
    void runService(Intent intent, boolean loads) {
        // With loads, the stored text is removed so that its return marks the end of this load;
        // with loads false only the looper is drained, for runs expected to store nothing.
        if (loads) prefs.edit().remove("widget_text" + (id + 100)).commit();
        // create then startCommand(0, 1) call onCreate and onStartCommand as the system would; the
        // load itself finishes later, hence the wait.
        Robolectric.buildService(UpdateWidgetService.class, intent).create().startCommand(0, 1);
        if (loads) StubRunner.waitFor(() -> prefs.contains("widget_text" + (id + 100)));
        idle();
    }

    /** One 5-second tick of the alarm the provider scheduled. */
    void tick(boolean loads) throws Exception {
        // peek leaves the alarm scheduled, so every tick sends the same repeating alarm's
        // PendingIntent; that only records a service start, which runService then performs.
        alarms.peekNextScheduledAlarm().operation.send();
        runService(shadowOf(app).getNextStartedService(), loads);
    }

    String widgetText() {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.statusText)).getText().toString();
    }

    int shownCategory() {
        // The drawable id of the category shown by the last load, 0 when none was stored.
        return prefs.getInt("widget_res_id" + (id + 100), 0);
    }

    @Test
    public void chosenCategoriesAreShownOnTheFirstTickAndOnImageTaps() throws Exception {
        chooseCategories(2, 3);
        // Positions 2 and 3 of the dialog are stored as the third and fourth flags of the category
        // string.
        assertTrue(prefs.getString("widget_category_s" + (id + 100), "").startsWith("0011000"));
        // The provider's alarm repeats every 5000 ms.
        assertEquals(5000, alarms.peekNextScheduledAlarm().interval);
        tick(true);
        for (int i = 0; i < 4; i++) {
            // Every load, the first and each one started by an image tap, must land in one of the
            // two chosen categories.
            assertTrue(Arrays.asList(R.drawable.sad_statuses, R.drawable.evil_statuses).contains(shownCategory()));
            assertEquals(prefs.getString("widget_text" + (id + 100), null), widgetText());
            widgets.getViewFor(id).findViewById(R.id.statusImage).performClick();
            idle();
            // An image tap must show the update toast and request a service start, which the next
            // line performs.
            assertEquals(getString(R.string.widget_update_text), ShadowToast.getTextOfLatestToast());
            runService(shadowOf(app).getNextStartedService(), true);
        }
    }

    /** The widget shows only the category at this position of Constants.Features. */
    void only(int position) {
        // One flag character per category position, all '0' but the chosen one, so the widget has
        // a single category to load from.
        char[] chosen = new char[62];
        Arrays.fill(chosen, '0');
        chosen[position] = '1';
        prefs.edit().putString("widget_category_s" + (id + 100), new String(chosen)).commit();
    }

    @Test
    public void aPageWithOneStatusShowsIt() {
        // The page for position 36 is expected to hold one status, which the widget must show.
        only(36);
        runService(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}), true);
        assertEquals("Играю. Я в домике.", widgetText());
    }

    @Test
    public void ticksLoadOnlyOnTheChosenInterval() throws Exception {
        only(2);
        // With the 5-minute interval and the minute counter at 58, the first tick must keep the
        // old text and the second must load a new one.
        prefs.edit().putString("widget_update", "5 минут").putInt("widget_currentminuts", 58).commit();
        prefs.edit().putString("widget_text" + (id + 100), "старый").commit();
        tick(false);
        assertEquals("старый", widgetText());
        tick(true);
        assertNotEquals("старый", widgetText());

        // Updating switched off: a tick must leave the text as it is.
        prefs.edit().putString("widget_update", "Не обновлять").putString("widget_text" + (id + 100), "старый").commit();
        tick(false);
        assertEquals("старый", widgetText());
        // The minute counter is still expected to move on while updating is off.
        assertEquals(1, prefs.getInt("widget_currentminuts", 0));
    }

    @Test
    public void aRedrawnWidgetKeepsItsStatusAndTaps() throws Exception {
        only(2);
        tick(true);
        String shown = widgetText();
        tick(false);
        // Rebuilding the views as after a rotation must keep the shown text and both click
        // handlers.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals(shown, widgetText());
        widgets.getViewFor(id).findViewById(R.id.statusText).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widgets.getViewFor(id).findViewById(R.id.statusImage).performClick();
        idle();
        assertEquals(getString(R.string.widget_update_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageWhoseStatusesTheFilterAllHidesLeavesTheWidget() {
        only(4);
        // With the filter on, every status of category 4's page is expected to be hidden, so the
        // stored old text must stay.
        prefs.edit().putBoolean("mat_filter", true).putString("widget_text" + (id + 100), "старый").commit();
        runService(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}), false);
        AtomicBoolean loaded = new AtomicBoolean();
        // runService does not wait here, so a no-op task is queued on AsyncTask's serial executor;
        // it runs only after the tasks queued before it, and the test relies on the widget's load
        // being one of them.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        StubRunner.waitFor(loaded::get);
        assertEquals("старый", prefs.getString("widget_text" + (id + 100), null));
    }

    /**
     * Loads category 2 and waits, so the tap that follows acts on views built after the latest
     * setting change.
     */
    void load() {
        only(2);
        runService(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}), true);
    }

    @Test
    public void textTapDoesWhatTheSettingSays() {
        load();
        widgets.getViewFor(id).findViewById(R.id.statusText).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putString("widget_action", getString(R.string.pref_widget_action_social)).commit();
        load();
        widgets.getViewFor(id).findViewById(R.id.statusText).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareAllStatusesActivity.class.getName(), share.getComponent().getClassName());
        // The share screen must receive the widget's current text as its status extra.
        assertEquals(widgetText(), share.getStringExtra("status"));

        prefs.edit().putString("widget_action", getString(R.string.pref_widget_action_copy)).commit();
        load();
        widgets.getViewFor(id).findViewById(R.id.statusText).performClick();
        // Lets the work the tap started run before the clipboard and the toast are read.
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(widgetText(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(getString(R.string.toast_widget_copy) + widgetText(), ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("widget_action", getString(R.string.pref_widget_action_update)).commit();
        load();
        widgets.getViewFor(id).findViewById(R.id.statusText).performClick();
        idle();
        // The update action must request the service for this widget's id alone.
        assertArrayEquals(new int[] {id}, shadowOf(app).getNextStartedService().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void offlineShowsTheNoConnectionText() {
        // A null active network makes NetStatus.isOnline return false, so the service must show
        // the no-connection text without loading.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runService(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}), false);
        assertEquals(getString(R.string.widget_inet_text), widgetText());
    }

    @Test
    public void aNewStatusIsAlsoShownAsAMessage() {
        // A new status must also show as a toast with the widget's text in its custom view, placed
        // at Gravity.TOP for the "Верх" setting.
        prefs.edit().putBoolean("message_enabled", true).putString("message_place", "Верх").commit();
        load();
        Toast message = ShadowToast.getLatestToast();
        assertEquals(widgetText(), ((TextView) message.getView().findViewById(R.id.widgetText)).getText().toString());
        assertEquals(Gravity.TOP, message.getGravity());
    }

    @Test
    public void bootReschedulesAndTheLastWidgetGoneCancels() {
        // Removes the alarm that placing the widget scheduled, so the later peek can only find one
        // set by the boot broadcast.
        alarms.getNextScheduledAlarm();
        prefs.edit().putInt("widget_currentminuts", 7).commit();
        app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED").setClass(app, WidgetProvider.class));
        idle();
        // Boot must reset the minute counter to -1 and schedule the 5-second alarm again.
        assertEquals(-1, prefs.getInt("widget_currentminuts", 0));
        assertEquals(5000, alarms.peekNextScheduledAlarm().interval);
        // ACTION_APPWIDGET_DISABLED, sent when the last widget goes, must cancel the alarm.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, WidgetProvider.class));
        idle();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
