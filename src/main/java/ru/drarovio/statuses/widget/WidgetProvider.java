/*
 * Schedules the widget refresh, cancels it, and answers the widget's broadcasts. onUpdate and
 * BOOT_COMPLETED set a repeating 5-second alarm that starts UpdateWidgetService, and reset the
 * tick counter to -1 so the next tick loads a status; onDisabled cancels that alarm. onReceive
 * also handles custom actions: UPDATE starts the service for the given ids, TAP binds the status
 * text's click as the widget_action preference says, COPY puts a status on the clipboard, and
 * UPDATE_INTENT binds each widget's image to an UPDATE broadcast. super.onReceive at the end
 * passes the standard widget broadcasts on to onUpdate and onDisabled.
 */
package ru.drarovio.statuses.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import ru.drarovio.statuses.MainActivity;
import ru.drarovio.statuses.R;
import ru.drarovio.statuses.activity.ShareAllStatusesActivity;

public class WidgetProvider extends AppWidgetProvider {

    static final String TAG = "WidgetProvider";

    /**
     * Holds the alarm's PendingIntent only for the callback that builds it; the TAP branch uses
     * locals of the same name.
     */
    private PendingIntent pendingIntent;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Intent intent = new Intent(context.getApplicationContext(),
                UpdateWidgetService.class);
        // The same component and request code 0 give an equal PendingIntent each time, so
        // setRepeating replaces the existing alarm rather than adding one.
        pendingIntent = PendingIntent.getService(
                context.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, and the first tick fires at once.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(), 5 * 1000, pendingIntent);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // var to calculate minutes for widget
        SharedPreferences.Editor edit = prefs.edit();
        // The first tick raises -1 to 0, which loads a status straight away.
        edit.putInt("widget_currentminuts", -1);
        edit.commit();
    }

    @Override
    public void onDisabled(Context context) {
        try {
            // A new provider instance is created per broadcast, so rebuild the alarm's PendingIntent
            Intent intent = new Intent(context.getApplicationContext(),
                    UpdateWidgetService.class);
            pendingIntent = PendingIntent.getService(
                    context.getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // The cancel matches the alarm through the equal PendingIntent rebuilt above.
            alarmManager.cancel(pendingIntent);
            Log.i(TAG, "All widgets deleted");
        } catch (Exception e) {
            Log.i(TAG, e.getLocalizedMessage(), e);
        }
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Alarms do not survive a reboot, so the 5-second alarm and the counter are set up
            // again here.
            if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

                Intent pintent = new Intent(context.getApplicationContext(),
                        UpdateWidgetService.class);
                pendingIntent = PendingIntent.getService(
                        context.getApplicationContext(), 0, pintent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime(), 5 * 1000, pendingIntent);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // var to calculate minutes for widget
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("widget_currentminuts", -1);
                edit.commit();
            } else  if (intent.getAction().equals("UPDATE")) {
                // The ids come from the clicked widget's PendingIntent, so only that widget is
                // reloaded.
                Toast.makeText(context, context.getString(R.string.widget_update_text), Toast.LENGTH_SHORT).show();
                Intent uintent = new Intent(context.getApplicationContext(),
                        UpdateWidgetService.class);
                uintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
                context.startService(uintent);

            }

            // A separate if: an action handled above can never equal TAP, so at most one branch
            // runs.
            if (intent.getAction().equals("TAP")) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                // Set by DownloadStatusTask.onPostExecute together with the status text.
                int widgetId = intent.getExtras().getInt("wid");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String action = prefs.getString("widget_action", context.getString(R.string.pref_widget_action_default));
                if (action.equals(context.getString(R.string.pref_widget_action_default))) {
                    Intent actintent = new Intent(context, MainActivity.class);
                    // Request code 0 with no extras gives one shared PendingIntent for all
                    // widgets.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, actintent, 0);

                    // Set the on clicklistener to the statusText text view of widget
                    views.setOnClickPendingIntent(R.id.statusText, pendingIntent);
                } else if (action.equals(context.getString(R.string.pref_widget_action_social))) {
                    Intent actintent = new Intent();
                    actintent.putExtra("status", intent.getExtras().getString("status"));
                    actintent.setClass(context, ShareAllStatusesActivity.class);
                    // The widget id as request code keeps each widget's PendingIntent separate.
                    // Intents differing only in extras would otherwise share one, and
                    // FLAG_UPDATE_CURRENT would overwrite another widget's status.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, actintent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Set the on clicklistener to the statusText text view of widget
                    views.setOnClickPendingIntent(R.id.statusText, pendingIntent);
                } else if (action.equals(context.getString(R.string.pref_widget_action_copy))) {
                    // Copy widget_text to clipboard on click
                    Intent copy = new Intent(context, WidgetProvider.class);
                    copy.setAction("COPY");
                    copy.putExtra("status", intent.getExtras().getString("status"));

                    // Per-widget request code, so each widget copies its own status.
                    PendingIntent copyPendingIntent = PendingIntent.getBroadcast(context, widgetId, copy, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Attach an on-click listener 
                    views.setOnClickPendingIntent(R.id.statusText, copyPendingIntent);

                } else if (action.equals(context.getString(R.string.pref_widget_action_update))) {
                    // Update widget_text
                    int appWidgetId[] = new int[1];
                    appWidgetId[0] = widgetId;
                    // Update the widgets via the service
                    Intent uintent = new Intent(context, WidgetProvider.class);
                    uintent.setAction("UPDATE");
                    uintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);

                    // Clicking sends UPDATE back to this provider, which starts the service for
                    // this one widget.
                    PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, widgetId, uintent, PendingIntent.FLAG_UPDATE_CURRENT);

                    views.setOnClickPendingIntent(R.id.statusText, updatePendingIntent);
                }
                // A partial update adds the tap and keeps the status the widget shows.
                appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
            }

            if (intent.getAction().equals("COPY")) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Uses the android.text ClipboardManager, whose setText replaces the clipboard
                // content.
                clipboard.setText(intent.getExtras().getString("status"));
                // The toast shows the copy message followed by the copied status.
                Toast.makeText(context, context.getString(R.string.toast_widget_copy) + intent.getExtras().getString("status"), Toast.LENGTH_SHORT).show();
            }

            if (intent.getAction().equals("UPDATE_INTENT")) {
                // Get all ids
                ComponentName thisWidget = new ComponentName(context,
                        WidgetProvider.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // One RemoteViews is reused. Each pass rebinds its image click before it is pushed
                // to that widget as a partial update, which keeps its status and text tap.
                int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                // update layout
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                for (int widgetId : allWidgetIds) {
                    int appWidgetId[] = new int[1];
                    appWidgetId[0] = widgetId;
                    // Update the widgets via the service
                    Intent uintent = new Intent(context, WidgetProvider.class);
                    uintent.setAction("UPDATE");
                    uintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);

                    // The widget id as request code keeps each widget's update broadcast, with its
                    // one-element id array, separate.
                    PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, widgetId, uintent, PendingIntent.FLAG_UPDATE_CURRENT);

                    views.setOnClickPendingIntent(R.id.statusImage, updatePendingIntent);
                    appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        // AppWidgetProvider only dispatches its standard widget actions here; the custom actions
        // above pass through without effect.
        super.onReceive(context, intent);
    }

}
