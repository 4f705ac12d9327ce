/*
 * Runs one tick of the widget refresh cycle each time it is started, and downloads a new status
 * for the widgets whose turn has come. onStartCommand first broadcasts UPDATE_INTENT so
 * WidgetProvider rebinds the image taps. It then either counts the tick in shared preferences and
 * re-pushes each widget's saved text and image, or calls updateAppWidget for each widget id.
 * updateAppWidget picks a category from the widget's flag string and starts a DownloadStatusTask,
 * or shows the saved status when offline. The task scrapes a random page in the background, then
 * on the main thread pushes the text and image, saves them under the widget's keys, may show a
 * toast, and broadcasts TAP so the provider binds the text tap.
 */
package ru.drarovio.statuses.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import ru.drarovio.statuses.Constants;
import ru.drarovio.statuses.R;
import ru.drarovio.statuses.utils.Utils;
import ru.drarovio.utilslibrary.net.NetStatus;

public class UpdateWidgetService extends Service {

    static final String TAG = "UpdateWidgetService";

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it offers no binder.
        return null;
    }

    // Called on each service start (every 5 seconds)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The whole tick sits in one try, so any exception is logged and the service still reaches
        // stopSelf at the end.
        try {
            /**
             * If screen in locked state - then do nothing and stop service
             */
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Ticks that come while the screen is off return before the counter is read, so the
            // update interval counts only screen-on time.
            if (!pm.isScreenOn()) {
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
            // The service ticks every 5 seconds; the ticks are counted in shared prefs
            // and the widgets load a new status only once per chosen update interval.
            Intent uintent = new Intent(getApplicationContext(),
                    WidgetProvider.class);
            // This is sent on every tick, skipped ones too, so each widget's image tap is rebound
            // within 5 seconds after a full update has dropped it.
            uintent.setAction("UPDATE_INTENT");
            sendBroadcast(uintent);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            // The UPDATE broadcast passes a one-element array here, so a manual update skips the
            // tick counter and loads at once.
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // No explicit widget ids means a regular tick, not a manual update
            if (appWidgetIds == null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Get update interval
                String updateminuts = prefs.getString("widget_update", "2 ");
                // Translate from string minuts to number of 5 second ticks
                int min = 0;
                // Values are matched by substring in this order, so the first one the value
                // contains wins. For example, the default "2 " gives 24 ticks of 5 s, which is two
                // minutes. Any value without "2 ", "5 " or "10 " turns off automatic loads.
                if (updateminuts.contains("2 ")) min = 12 * 2;
                else if (updateminuts.contains("5 ")) min = 12 * 5;
                else if (updateminuts.contains("10 ")) min = 12 * 10;
                else min = 10000; // no automatic update

                // Tick counter is kept in shared prefs
                int currentminuts = prefs.getInt("widget_currentminuts", -1);
                // Increase interval minuts
                currentminuts++;
                // If it is to much - then set zero
                if (currentminuts >= min) currentminuts = 0;
                // If 10000 (lock then set 1)
                if (min == 10000) currentminuts = 1;
                // Put variable to shared prefs
                SharedPreferences.Editor edit = prefs.edit();
                // Trace with min 24: the reset value -1 becomes 0 on the first tick, so a status
                // loads at once. The next ticks store 1 to 23 and only re-push saved content, and
                // the 24th later tick reaches 24, wraps to 0 and loads again.
                edit.putInt("widget_currentminuts", currentminuts);
                // commit writes synchronously, so the next tick reads the updated counter.
                edit.commit();
                // If update interval is still not reached then return (but get last shared prefs)
                if (currentminuts > 0) {
                    ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);
                    appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    for (int widgetId : appWidgetIds) {
                        // Keys carry the widget id plus 100, the same suffix onPostExecute writes.
                        // Before any status has been saved, the no-internet text and the sad image
                        // are shown.
                        String widgetText = prefs.getString("widget_text"+(widgetId+100), getResources().getString(R.string.widget_inet_text));
                        int imageResID = prefs.getInt("widget_res_id"+(widgetId+100), R.drawable.sad_statuses);
                        // Change the text inside the statusText text field, update the image for each widget.
                        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget);
                        views.setTextViewText(R.id.statusText, widgetText);
                        views.setImageViewResource(R.id.statusImage, imageResID);
                        // A partial update keeps the taps bound to the widget.
                        appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
                    }
                    // Stop service
                    stopSelf();
                    // Return
                    return super.onStartCommand(intent, flags, startId);
                }
                // Now update all widgets
                ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);
                // The counter is 0 here, so every widget placed on the home screen is loaded.
                appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            }


            // Update each of the widgets

            for (int widgetId :appWidgetIds) {
                // Each call may start its own DownloadStatusTask, which finishes on its own after
                // stopSelf below.
                updateAppWidget(appWidgetManager, widgetId);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a new status for one widget, or re-shows its saved one when NetStatus reports no
     * connection.
     */
    public void updateAppWidget(AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            // Get shered prefs
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (!NetStatus.isOnline(this)) {
                String widgetText = prefs.getString("widget_text"+(appWidgetId+100), getResources().getString(R.string.widget_inet_text));
                int imageResID = prefs.getInt("widget_res_id"+(appWidgetId+100), R.drawable.sad_statuses);
                // Change the text inside the statusText text field, update the image for each widget.
                RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget);
                views.setTextViewText(R.id.statusText, widgetText);
                views.setImageViewResource(R.id.statusImage, imageResID);
                // This is a full update, so it replaces the widget's layout with the saved text
                // and image.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } else {
                // Character i of the flag string is '1' when Constants.Features[i] is selected.
                // The default selects every category.
                String category = prefs.getString("widget_category_s"+(appWidgetId+100), "11111111111111111111111111111111111111111111111111111111111111");
                Random random = new Random();
                String url = "";
                // All zeros is handled like all ones, so clearing every category still leaves the
                // widget with something to load.
                if (category.equals("11111111111111111111111111111111111111111111111111111111111111") || category.equals("00000000000000000000000000000000000000000000000000000000000000")) {
                    // Choose one random category from all features
                    int n = random.nextInt(Constants.Features.length);
                    url = Constants.Features[n];
                } else {
                    // Create list of selected categories
                    int len = Constants.Features.length;
                    List<String> listCategory = new ArrayList<String>();
                    // The string must have at least Constants.Features.length characters; a
                    // shorter one makes charAt throw, the catch logs it and the widget keeps its
                    // content.
                    for (int i = 0; i < len; i++) {
                        if (category.charAt(i) == '1') listCategory.add(Constants.Features[i]);
                    }

                    // Choose one random category from user's list
                    if (listCategory.size() > 1) {
                        int n = random.nextInt(listCategory.size());
                        url = listCategory.get(n);
                    } else {
                        url = listCategory.get(0);
                    }
                }

                // Call the download task
                new DownloadStatusTask(this, appWidgetManager, appWidgetId).execute(url);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Fetches a random status from the chosen category in doInBackground, fills the RemoteViews
     * there, and pushes and saves them in onPostExecute only when the result is non-null.
     */
    public static class DownloadStatusTask extends AsyncTask<String, Void, String> {

        static final String TAG = "DownloadStatusTask-Widget";

        private AppWidgetManager appWidgetManager;
        /**
         * Set in doInBackground and read in onPostExecute, which runs after it.
         */
        private int resID;
        private final int appWidgetId;
        private final RemoteViews views;
        private UpdateWidgetService service;


        DownloadStatusTask(UpdateWidgetService service, AppWidgetManager appWidgetManager, int appWidgetId) {
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.service = service;
            // Built once per task, filled in the background and pushed whole to the widget
            // afterwards.
            views = new RemoteViews(service.getPackageName(), R.layout.widget);
        }

        @Override
        protected String doInBackground(String... url) {
            String res = null;

            try {
                Random random = new Random();
                String category;
                if (url[0] == "") {
                    category = Constants.Features[random.nextInt(Constants.Features.length-1)];
                } else {
                    category = url[0];
                }
                // The category is used as a path segment of the listing page.
                Connection c = Jsoup.connect("http://statuses.su/" + category + "/");
                Document doc;
                c.userAgent("Mozilla/5.0 (Linux; U; Android "+android.os.Build.VERSION.RELEASE+"; ko-kr; LG-L160L Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
                doc = c.get();
                // The pagination links decide how many listing pages the category has.
                Elements page = doc
                        .select("div.navigation a[href]");
                int maxPage = 1;
                if (page != null && !page.isEmpty()) {
                    // Three layouts are handled. With both "назад" (back) and "далее" (next)
                    // links, the second-to-last link holds the highest page number. A non-numeric
                    // link text throws NumberFormatException, which the generic catch turns into a
                    // null result.
                    if (page.first().text().equalsIgnoreCase("назад") && page.last().text().equalsIgnoreCase("далее")) {
                        maxPage = Integer.valueOf(page.get(page.size() - 2)
                                .text());
                    } else if (page.first().text().equalsIgnoreCase("назад")) {
                        // With only a back link, the last link's number plus one is taken as the
                        // highest page. For example, links "назад 1 2 … 11" give 12.
                        maxPage = Integer.valueOf(page.last().text()) + 1;
                    } else {
                        // With no back link, the last link is "next", so the second-to-last link
                        // holds the highest page. For example, links "2 3 … 12 далее" give 12.
                        maxPage = Integer.valueOf(page.get(page.size() - 2)
                                .text());
                    }
                }
                // A page from 1 to maxPage is drawn; page 1 reuses the document already fetched.
                int selectPage = random.nextInt(maxPage) + 1;
                if (selectPage > 1) {
                    c = Jsoup.connect("http://statuses.su/" + category + "/" + String.format("page/%d/", selectPage));
                    c.userAgent("Mozilla/5.0 (Linux; U; Android "+android.os.Build.VERSION.RELEASE+"; ko-kr; LG-L160L Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
                    doc = c.get();
                }
                // jsoup's ~= selects divs whose id contains a match of the regex news-id-*.
                Elements statuses = doc.select("div[id~=news-id-*]");
                // A page without statuses gives null.
                if (statuses.size() == 0) {
                    return null;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
                // Get mat filter status
                boolean matfilter = prefs.getBoolean("mat_filter", false);
                int k = 0;
                int index;
                // && binds tighter than ||, so long statuses (over 300 characters of html) are
                // redrawn until the 10th draw, and filtered ones until the 100th. A long status
                // that is still drawn at the 10th try is used as it is.
                do {
                    index = random.nextInt(statuses.size());
                    res = statuses.get(index).html();
                    k++;
                }
                while (res.length() > 300 && k < 10 || matfilter && Utils.matFilter(statuses.get(index).text()) && k < 100);
                // Every try gave a status that the filter hides: the widget keeps what it shows.
                if (matfilter && Utils.matFilter(statuses.get(index).text())) {
                    return null;
                }
                // Leading and trailing line breaks are cut; 6 is the length of "<br />".
                if (res.startsWith("<br />")) {
                    res = res.replaceFirst("<br />", "");
                }
                if (res.endsWith("<br />")) {
                    res = res.substring(0, res.length() - 6);
                }
                // A category such as "a-b" maps to a drawable named "a_b". getIdentifier returns 0
                // when no drawable has that name.
                resID = service.getResources().getIdentifier(category.replace("-", "_"), "drawable", "ru.drarovio.statuses");

                // Html.fromHtml turns the status markup into plain text for the widget.
                views.setTextViewText(R.id.statusText, Html.fromHtml(res).toString());
                views.setImageViewResource(R.id.statusImage, resID);

            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, so the Exception catch below would not take it.
                // Each failure returns null, and the widget keeps what it shows.
                Log.e(TAG, "Out of memory error :(", e);
                return null;
            } catch (IndexOutOfBoundsException e1) {
                Log.e(TAG, e1.getLocalizedMessage(), e1);
                return null;
            } catch (Exception e2) {
                Log.e(TAG, e2.getLocalizedMessage(), e2);
                return null;
            }

            // The raw html is returned; onPostExecute converts it to text again for saving, the
            // toast and the broadcast.
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Push update for this widget to the home screen
            if (result != null) {
                // A full update replaces the whole layout and its click bindings. The TAP
                // broadcast below rebinds the text, and the next tick's UPDATE_INTENT rebinds the
                // image.
                appWidgetManager.updateAppWidget(appWidgetId, views);

                // put text to shared preference
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
                SharedPreferences.Editor edit = prefs.edit();
                // These keys are the ones the service re-reads on skipped ticks and when offline.
                edit.putString("widget_text" + (appWidgetId + 100), Html.fromHtml(result).toString());
                edit.putInt("widget_res_id" + (appWidgetId + 100), resID);
                edit.commit();

                // When messages are on, the new status is also shown as a custom long toast.
                if (prefs.getBoolean("message_enabled", false)) {
                    LayoutInflater inflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.message, null);
                    ImageView image = (ImageView) layout.findViewById(R.id.widgetImage);
                    image.setImageResource(resID);
                    TextView text = (TextView) layout.findViewById(R.id.widgetText);
                    // Set the widget text content
                    text.setText(Html.fromHtml(result).toString());
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(prefs.getString("message_font_size", "15")));
                    Toast toast = new Toast(service);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    // Other values keep the toast's default position.
                    String gravity = prefs.getString("message_place", "Центр");
                    if (gravity.equals("Центр")) {
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    } else if (gravity.equals("Верх")) {
                        toast.setGravity(Gravity.TOP, 0, 0);
                    } else if (gravity.equals("Низ")) {
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                    }
                    toast.show();

                }

                // WidgetProvider handles TAP by binding this widget's text click to the chosen
                // action, with this status as its payload.
                Intent intent = new Intent(service.getApplicationContext(),
                        WidgetProvider.class);
                intent.putExtra("status", Html.fromHtml(result).toString());
                intent.putExtra("wid", appWidgetId);
                intent.setAction("TAP");
                service.sendBroadcast(intent);
                appWidgetManager = null;
                service = null;
            }
        }
    }
}
