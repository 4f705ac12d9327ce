/*
 * Lets a user submit a new status to the site from a form with a category spinner, the status text
 * and a captcha. On create it builds a fixed category list and starts a background login with
 * credentials from shared preferences. A successful login returns a DefaultHttpClient that is kept
 * in httpClient. The captcha download, the duplicate check and the submit post all reuse that
 * client, so they depend on the session it holds and work only after login has finished. Three
 * frames (progress, error and the add form) are switched so that one shows at a time, and the
 * retry button runs the whole login again.
 */
package ru.drarovio.statuses.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.drarovio.statuses.Pregerences;
import ru.drarovio.statuses.R;
import ru.drarovio.statuses.dialogs.AboutDialogFragment;
import ru.drarovio.statuses.dialogs.Dialogs;
import ru.drarovio.statuses.dialogs.ShowDoubleStatus;
import ru.drarovio.statuses.utils.StatusItem;

/**
 * Screen for adding a status. The views are bound once in onCreate and then read by the async
 * tasks and click handlers declared inside, which all run their network work off the UI thread.
 */
public class AddStatusActivity extends ActionBarActivity {
    public static final String TAG = "AddStatusActivity";
    private RelativeLayout progressFrame;
    private RelativeLayout errorFrame;
    private LinearLayout addFrame;
    private EditText editSatusText;
    private EditText codeTextEdit;
    private ImageView imageView;
    private TextView errorText;
    private Spinner spinner;
    /**
     * Logged-in client. It stays null until InitHttpClient succeeds and is replaced by a new
     * client after each later successful retry. getCapcha, findDoubleStatus and the submit task
     * all read this field directly.
     */
    private DefaultHttpClient httpClient;

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so the tracker records the time this screen is
        // visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate and setContentView, or the layout is
        // inflated with the default theme. The stored value is tested with contains, so any value
        // holding the dark label selects AppBaseThemeDark. The default value does not hold that
        // label, so the light theme is kept when nothing is stored.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean dark = sharedPreferences.getString("app_theme", "Светлая").contains("Темная");
        if (dark) {
            setTheme(R.style.AppBaseThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_status);
        // The order of this list is the spinner order, so index i here is spinner position i. The
        // adapter displays each item's text and icon_id, the submit posts its id as the category,
        // and the incoming category extra is compared with its icon field.
        final List<StatusItem> sectionList = new ArrayList<StatusItem>();
        sectionList.add(new StatusItem(this, 11, "Про любовь", "http://statuses.su/status_about_love_sex/", "status_about_love_sex"));
        sectionList.add(new StatusItem(this, 14, "Прикольные", "http://statuses.su/prikolnye-smeshnye-statusy/", "prikolnye_smeshnye_statusy"));
        sectionList.add(new StatusItem(this, 66, "Грустные", "http://statuses.su/sad-statuses/", "sad_statuses"));
        sectionList.add(new StatusItem(this, 21, "Злые", "http://statuses.su/evil_statuses/", "evil_statuses"));
        sectionList.add(new StatusItem(this, 70, "С перчинкой", "http://statuses.su/statusi-s-perchinkoy/", "statusi_s_perchinkoy"));
        sectionList.add(new StatusItem(this, 71, "Про детей", "http://statuses.su/statuses-about-child/", "statuses_about_child"));
        sectionList.add(new StatusItem(this, 55, "Про девушек", "http://statuses.su/status-of-women/", "status_of_women"));
        sectionList.add(new StatusItem(this, 54, "Про парней", "http://statuses.su/status-of-men/", "status_of_men"));
        sectionList.add(new StatusItem(this, 58, "Для стервы", "http://statuses.su/statuses-of-bitch/", "statuses_of_bitch"));
        sectionList.add(new StatusItem(this, 23, "Красивые", "http://statuses.su/status_typing/", "status_typing"));
        sectionList.add(new StatusItem(this, 59, "Новые", "http://statuses.su/new-statuses/", "new_statuses"));
        sectionList.add(new StatusItem(this, 36, "Про учебу", "http://statuses.su/status_about_studies/", "status_about_studies"));
        sectionList.add(new StatusItem(this, 64, "Про счастье", "http://statuses.su/statuses-for-happiness/", "statuses_for_happiness"));
        sectionList.add(new StatusItem(this, 60, "Со смыслом", "http://statuses.su/statuses-with-sense/", "statuses_with_sense"));
        sectionList.add(new StatusItem(this, 28, "День рожденье", "http://statuses.su/status_birthday/", "status_birthday"));
        sectionList.add(new StatusItem(this, 62, "Для аськи", "http://statuses.su/statuses-for-icq/", "statuses_for_icq"));
        sectionList.add(new StatusItem(this, 65, "Для агента", "http://statuses.su/statuses-for-magent/", "statuses_for_magent"));
        sectionList.add(new StatusItem(this, 6, "Про мобильник", "http://statuses.su/mobile_status/", "mobile_status"));
        sectionList.add(new StatusItem(this, 33, "Про творчество", "http://statuses.su/status_write/", "status_write"));
        sectionList.add(new StatusItem(this, 12, "Коммуникатор", "http://statuses.su/status_kpk/", "status_kpk"));
        sectionList.add(new StatusItem(this, 57, "На английском", "http://statuses.su/status-in-english/", "status_in_english"));
        sectionList.add(new StatusItem(this, 49, "Про свадьбу", "http://statuses.su/status-of-marriage/", "status_of_marriage"));
        sectionList.add(new StatusItem(this, 17, "Про дорогу", "http://statuses.su/status_road_for_icq/", "status_road_for_icq"));
        sectionList.add(new StatusItem(this, 35, "Про музыку", "http://statuses.su/status_music/", "status_music"));
        sectionList.add(new StatusItem(this, 37, "Про работу", "http://statuses.su/about_work_status/", "about_work_status"));
        sectionList.add(new StatusItem(this, 38, "Про туалет", "http://statuses.su/status_in_the_toilet/", "status_in_the_toilet"));
        sectionList.add(new StatusItem(this, 27, "Перекусим", "http://statuses.su/snack_status/", "snack_status"));
        sectionList.add(new StatusItem(this, 26, "Про жизнь", "http://statuses.su/think_status/", "think_status"));
        sectionList.add(new StatusItem(this, 69, "Про спорт", "http://statuses.su/statuses-about-sport/", "statuses_about_sport"));
        sectionList.add(new StatusItem(this, 31, "Интернет", "http://statuses.su/status_mail/", "status_mail"));
        sectionList.add(new StatusItem(this, 22, "Вопросы", "http://statuses.su/stauses_questions/", "stauses_questions"));
        sectionList.add(new StatusItem(this, 8, "Телефон", "http://statuses.su/status_at_phone/", "status_at_phone"));
        sectionList.add(new StatusItem(this, 16, "Купаюсь", "http://statuses.su/status_bath_bathing/", "status_bath_bathing"));
        sectionList.add(new StatusItem(this, 24, "Покупки", "http://statuses.su/status_shopping/", "status_shopping"));
        sectionList.add(new StatusItem(this, 32, "Дремлю", "http://statuses.su/doze_status/", "doze_status"));
        sectionList.add(new StatusItem(this, 7, "Отпуск", "http://statuses.su/status_about_rest_vacation/", "status_about_rest_vacation"));
        sectionList.add(new StatusItem(this, 30, "Играю", "http://statuses.su/status_game/", "status_game"));
        sectionList.add(new StatusItem(this, 20, "Кушаю", "http://statuses.su/status_food_em/", "status_food_em"));
        sectionList.add(new StatusItem(this, 18, "Болею", "http://statuses.su/status_sick/", "status_sick"));
        sectionList.add(new StatusItem(this, 5, "Поиск", "http://statuses.su/status_search/", "status_search"));
        sectionList.add(new StatusItem(this, 10, "Устал", "http://statuses.su/status_tired/", "status_tired"));
        sectionList.add(new StatusItem(this, 13, "Сплю", "http://statuses.su/status_sleep/", "status_sleep"));
        sectionList.add(new StatusItem(this, 25, "Дела", "http://statuses.su/affairs_status/", "affairs_status"));
        sectionList.add(new StatusItem(this, 19, "Кино", "http://statuses.su/status_for_movies/", "status_for_movies"));
        sectionList.add(new StatusItem(this, 29, "Кофе", "http://statuses.su/status_drink_coffe_tea/", "status_drink_coffe_tea"));
        sectionList.add(new StatusItem(this, 34, "Пиво", "http://statuses.su/status_beer/", "status_beer"));
        sectionList.add(new StatusItem(this, 15, "ТВ", "http://statuses.su/status_tv/", "status_tv"));
        sectionList.add(new StatusItem(this, 9, "Для одноклассников", "http://statuses.su/status_for_classmates/", "status_for_classmates"));
        sectionList.add(new StatusItem(this, 4, "В контакте", "http://statuses.su/status_vkontakte/", "status_vkontakte"));
        sectionList.add(new StatusItem(this, 63, "Для facebook", "http://statuses.su/statuses-for-facebook/", "statuses_for_facebook"));
        sectionList.add(new StatusItem(this, 61, "Для твиттера", "http://statuses.su/statuses-for-twitter/", "statuses_for_twitter"));
        sectionList.add(new StatusItem(this, 45, "Новогодние", "http://statuses.su/status_new_year/", "status_new_year"));
        sectionList.add(new StatusItem(this, 47, "14 февраля", "http://statuses.su/statusy-na-14-fevralya/", "statusy_na_14_fevralya"));
        sectionList.add(new StatusItem(this, 48, "23 февраля", "http://statuses.su/status-23-february/", "status_23_february"));
        sectionList.add(new StatusItem(this, 46, "8 марта", "http://statuses.su/statusy-na-8-marta/", "statusy_na_8_marta"));
        sectionList.add(new StatusItem(this, 56, "1 апреля", "http://statuses.su/statuses-april-1/", "statuses_april_1"));
        sectionList.add(new StatusItem(this, 53, "9 мая", "http://statuses.su/status-on-may-9/", "status_on_may_9"));
        sectionList.add(new StatusItem(this, 44, "Про зиму", "http://statuses.su/status_winter/", "status_winter"));
        sectionList.add(new StatusItem(this, 50, "Про весну", "http://statuses.su/statuses-spring/", "statuses_spring"));
        sectionList.add(new StatusItem(this, 51, "Про лето", "http://statuses.su/statuses-summer/", "statuses_summer"));
        sectionList.add(new StatusItem(this, 52, "Про осень", "http://statuses.su/statuses-fall/", "statuses_fall"));
        // These fields must be assigned before loginOnSite runs below. InitHttpClient.onPreExecute
        // runs synchronously inside execute() and changes the visibility of the frames at once.
        progressFrame = (RelativeLayout) findViewById(R.id.progressFrame);
        errorFrame = (RelativeLayout) findViewById(R.id.errorFrame);
        addFrame = (LinearLayout) findViewById(R.id.addFrame);
        final Button retryButton = (Button) findViewById(R.id.retryButton);
        // A retry builds a new client through a fresh login. It does not reuse the previous
        // attempt.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginOnSite();
            }
        });
        editSatusText = (EditText) findViewById(R.id.editSatusText);
        codeTextEdit = (EditText) findViewById(R.id.codeTextEdit);
        imageView = (ImageView) findViewById(R.id.imageView);
        errorText = (TextView) findViewById(R.id.errorText);
        final TextView loaderText = (TextView) findViewById(R.id.loaderText);
        // Set before login starts, so the progress frame shows this text while InitHttpClient is
        // running.
        loaderText.setText("Проверка соединения");
        spinner = (Spinner) findViewById(R.id.spinner);
        MyCustomAdapter adapter = new MyCustomAdapter(this, R.layout.spinner_row, sectionList);
        spinner.setAdapter(adapter);
        // The caller passes the icon key of its current category. The loop selects the row with
        // the same icon. With no match the spinner stays on position 0. The loop does not break,
        // so if two items shared a key the last one would be selected.
        Bundle extras = getIntent().getExtras();
        String eicon = extras.getString("category");
        int size = sectionList.size();
        for (int i = 0; i < size; i++) {
            if (sectionList.get(i).icon.equals(eicon)) {
                spinner.setSelection(i);
            }
        }
        // Login starts only after every view field above has been bound, because its callbacks
        // toggle those frames and load the captcha into imageView.
        loginOnSite();
        final ImageButton refreshButton = (ImageButton) findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true makes getCapcha add a timestamp parameter, so each press requests a
                // distinct URL.
                new LoadCapcha().execute(true);
            }
        });
        final Button checkDoubleButton = (Button) findViewById(R.id.checkDoubleButton);
        checkDoubleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String status = editSatusText.getText().toString();
                // Texts shorter than three characters are refused before any request is made. For
                // example, "ok" only shows a toast.
                if (status.length() < 3) {
                    Toast.makeText(AddStatusActivity.this, "Введите статус", Toast.LENGTH_LONG).show();
                } else {
                    // Runs the duplicate search off the UI thread. A null result from
                    // doInBackground means the request failed.
                    new AsyncTask<Void, Void, String[]>() {
                        private ProgressDialog statusProgressDialog;

                        @Override
                        protected void onPreExecute() {
                            statusProgressDialog = ProgressDialog.show(AddStatusActivity.this, "", "Проверка статуса", true);
                            // Cancelling only hides the dialog and the task keeps running.
                            // onPostExecute still calls dismiss, which is guarded by the null
                            // check.
                            statusProgressDialog.setCancelable(true);
                            super.onPreExecute();
                        }

                        @Override
                        protected String[] doInBackground(Void... params) {
                            String[] response = null;
                            try {
                                // Any failure, including a null httpClient when login has not
                                // completed, is logged here and turns into a null result, which
                                // shows the error toast.
                                response = findDoubleStatus(status);
                            } catch (Exception e) {
                                Log.e(TAG, e.getLocalizedMessage(), e);
                            }
                            return response;
                        }

                        @Override
                        protected void onPostExecute(String[] result) {
                            super.onPostExecute(result);
                            try {
                                if (statusProgressDialog != null) {
                                    statusProgressDialog.dismiss();
                                }
                                if (result != null) {
                                    // findDoubleStatus returns a one-element array holding the
                                    // whole page text when the site reports no matches, so
                                    // checking element 0 separates that case from a list of
                                    // titles. If the page had neither that phrase nor any links,
                                    // the array would be empty, result[0] would throw, and the
                                    // outer catch would show the error toast.
                                    if (result[0].contains("Похожих новостей не найдено.")) {
                                        Toast.makeText(AddStatusActivity.this, "Похожих статусов не найдено.", Toast.LENGTH_LONG).show();
                                    } else {
                                        // Passes every de-duplicated title to the dialog fragment,
                                        // which is shown through the support fragment manager.
                                        DialogFragment newFragment = ShowDoubleStatus.newInstance(result);
                                        FragmentManager fm = AddStatusActivity.this.getSupportFragmentManager();
                                        newFragment.show(fm, "DoubleStatusDialog");
                                    }
                                } else {
                                    Toast.makeText(AddStatusActivity.this, "При проверке произошла ошибка.", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(AddStatusActivity.this, "При проверке произошла ошибка.", Toast.LENGTH_LONG).show();
                                Log.e(TAG, e.getLocalizedMessage(), e);
                            }
                        }
                    }.execute();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu layout into the action bar or options menu. Returning true makes that
        // menu visible for this screen.
        getMenuInflater().inflate(R.menu.favorites_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        // Returns true even for unmatched ids, so every selection is marked as handled here.
        switch (item.getItemId()) {
            case R.id.item_settings:
                intent.setClass(getApplicationContext(), Pregerences.class);
                startActivity(intent);
                break;
            case R.id.item_about:
                FragmentManager fm = getSupportFragmentManager();
                new AboutDialogFragment().show(fm, "AboutDialogFragment");
                break;
            default:
        }
        return true;
    }

    /**
     * Closes the screen without submitting anything.
     */
    public void pressCancel(View v) {
        finish();
    }

    private void loginOnSite() {
        // Each call creates a new task, because an AsyncTask instance can be executed only once.
        new InitHttpClient().execute();
    }

    public void pressOk(View v) {
        final String currentStatus = editSatusText.getText().toString();
        final String code = codeTextEdit.getText().toString();
        // Both the status and the captcha code must be at least three characters long. A
        // two-character code such as "ab" is rejected with a toast and nothing is posted.
        if (currentStatus.length() < 3 || code.length() < 3) {
            Toast.makeText(AddStatusActivity.this, "Не все поля заполнены!", Toast.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, String>() {
                private ProgressDialog statusProgressDialog;

                @Override
                protected void onPreExecute() {
                    statusProgressDialog = ProgressDialog.show(AddStatusActivity.this, "", "Добавление статуса", true);
                    statusProgressDialog.setCancelable(true);
                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(Void... params) {
                    String response = null;
                    try {
                        // The category id comes from the StatusItem selected in the spinner, and
                        // the text and code are read again from their fields at this point.
                        Integer category_id = ((StatusItem) spinner.getSelectedItem()).id;
                        final String status = editSatusText.getText().toString();
                        final String code = codeTextEdit.getText().toString();
                        // Both title and short_story carry the same status text. The code is
                        // lowercased, so "AbC" is sent as "abc". The form is encoded in cp1251,
                        // the same charset used to read the reply.
                        HttpPost httpost = new HttpPost("http://statuses.su/addnews.html");
                        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                        nvps.add(new BasicNameValuePair("add", "Добавить"));
                        nvps.add(new BasicNameValuePair("catlist[]", category_id.toString()));
                        nvps.add(new BasicNameValuePair("mod", "addnews"));
                        nvps.add(new BasicNameValuePair("sec_code", code.toLowerCase()));
                        nvps.add(new BasicNameValuePair("title", status));
                        nvps.add(new BasicNameValuePair("short_story", status));
                        httpost.setEntity(new UrlEncodedFormEntity(nvps, "cp1251"));
                        HttpResponse httpResponse = httpClient.execute(httpost);
                        HttpEntity entity = httpResponse.getEntity();
                        // The body is read into a string before consumeContent, which then
                        // releases the connection. Reversing the order would leave no content to
                        // parse.
                        Document doc = Jsoup.parse(EntityUtils.toString(entity, "cp1251"));
                        if (entity != null) {
                            entity.consumeContent();
                        }
                        // The site's answer message is the text before the "add" or "back" link, without the space between
                        Elements elements = doc.select("td.news");
                        // The message is the text of the first td.news cell, cut before the first
                        // marker. For cell text "M Добавить ...", the response is "M". If neither
                        // marker is present, or no cell exists, response stays null and the user
                        // gets the failure toast, even if the post itself went through.
                        if (!elements.isEmpty()) {
                            String text = elements.first().text().trim();
                            int firstIndex = text.indexOf("Добавить");
                            if (firstIndex > -1) {
                                response = text.substring(0, firstIndex).trim();
                            } else {
                                firstIndex = text.indexOf("Вернуться");
                                if (firstIndex > -1) {
                                    response = text.substring(0, firstIndex).trim();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    try {
                        if (statusProgressDialog != null) {
                            statusProgressDialog.dismiss();
                        }
                        // Any message parsed from the site is shown as it is, followed by closing
                        // the screen. The only exception is the site's wrong-security-code
                        // message, which keeps the form open so the user can enter a new code.
                        if (result != null) {
                            Toast.makeText(AddStatusActivity.this, result, Toast.LENGTH_LONG).show();
                            if (!result.equals("Введен неверный код безопасности")) {
                                finish();
                            }
                        } else {
                            Toast.makeText(AddStatusActivity.this, "ОШИБКА! Статус небыл добавлен.", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(AddStatusActivity.this, "ОШИБКА! Статус небыл добавлен.", Toast.LENGTH_LONG).show();
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }
            }.execute();
        }
    }

    /**
     * Downloads the captcha image through the logged-in client and decodes it. When rnd is true it
     * appends rndval with the current time in milliseconds, which makes each URL distinct. The
     * method returns null on any exception, or when BitmapFactory cannot decode the bytes, and
     * LoadCapcha then sets a null bitmap, which clears the image.
     */
    public Bitmap getCapcha(Boolean rnd) {
        Bitmap result = null;
        try {
            String url = "http://statuses.su/engine/modules/antibot.php";
            if (rnd) {
                Date nowDate = new Date();
                long stamp = nowDate.getTime();
                url = url + "?rndval=" + stamp;
            }
            HttpGet httpget = new HttpGet(url);
            httpget.setHeader("Accept", "image/png,image/*;q=0.8,*/*;q=0.5");
            httpget.setHeader("Accept-Encoding", "gzip, deflate");
            httpget.setHeader("Referer", "http://statuses.su/addnews.html");
            HttpResponse response = httpClient.execute(httpget);
            HttpEntity entity = response.getEntity();
            // BufferedHttpEntity reads the whole body into memory before decoding. The stream is
            // then closed and the entity consumed to release the connection.
            BufferedHttpEntity buf = new BufferedHttpEntity(entity);
            InputStream is = buf.getContent();
            result = BitmapFactory.decodeStream(is);
            is.close();
            if (entity != null) {
                entity.consumeContent();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private DefaultHttpClient initConnection(String user, String pass) throws Exception {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Enables redirect handling, so the reply parsed below is the page reached after the login
        // post.
        httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
        HttpPost httpost = new HttpPost("https://statuses.su/");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("login", "submit"));
        nvps.add(new BasicNameValuePair("login_name", user));
        nvps.add(new BasicNameValuePair("login_password", pass));
        nvps.add(new BasicNameValuePair("text", "Войти"));
        httpost.setEntity(new UrlEncodedFormEntity(nvps, "cp1251"));
        HttpResponse response = httpClient.execute(httpost);
        HttpEntity entity = response.getEntity();
        String str = EntityUtils.toString(entity, "cp1251");
        Document doc = Jsoup.parse(str);
        if (entity != null) {
            entity.consumeContent();
        }
        // Logged in when the first link of the login block leads to the profile
        Elements elements = doc.select("div.loginn a[href]");
        if (!elements.isEmpty()) {
            Element mnLink = elements.first();
            String text = mnLink.text();
            // The link text is trimmed before the exact comparison, so whitespace around the label
            // does not matter.
            if (text != null && text.trim().equals("Мой профиль")) {
                return httpClient;
            }
        }
        return null;
    }

    /**
     * Logs in off the UI thread. A null result from any cause, such as missing credentials, a
     * failed request or a rejected login, shows the error frame with the retry button.
     */
    private class InitHttpClient extends AsyncTask<Void, Void, DefaultHttpClient> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the progress frame is visible
            // for the whole login.
            addFrame.setVisibility(View.GONE);
            errorFrame.setVisibility(View.GONE);
            progressFrame.setVisibility(View.VISIBLE);
        }

        @Override
        protected DefaultHttpClient doInBackground(Void... params) {
            DefaultHttpClient response = null;
            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AddStatusActivity.this);
                String user = sharedPreferences.getString("s_user", null);
                String pass = sharedPreferences.getString("s_pass", null);
                // An empty or missing user name or password skips the network call entirely. For
                // example, s_user "" leads straight to a null result and the error frame.
                if (user != null && user.length() > 0 && pass != null && pass.length() > 0) {
                    response = initConnection(user, pass);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(DefaultHttpClient result) {
            super.onPostExecute(result);
            try {
                if (result == null) {
                    addFrame.setVisibility(View.GONE);
                    progressFrame.setVisibility(View.GONE);
                    errorFrame.setVisibility(View.VISIBLE);
                    errorText.setText("ОШИБКА! Не выполнен вход на сайт statuses.su");
                } else {
                    addFrame.setVisibility(View.VISIBLE);
                    errorFrame.setVisibility(View.GONE);
                    progressFrame.setVisibility(View.GONE);
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AddStatusActivity.this);
                    // The rules dialog shows by default unless the show_rules preference is false.
                    // showDialog builds it through onCreateDialog the first time and reuses it
                    // after that.
                    Boolean showRures = sharedPreferences.getBoolean("show_rules", true);
                    if (showRures) {
                        showDialog(3);
                    }
                    // The field is assigned before LoadCapcha starts, so getCapcha already has the
                    // logged-in client. The false argument requests the plain captcha URL without
                    // a timestamp.
                    httpClient = result;
                    new LoadCapcha().execute(false);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Downloads the captcha off the UI thread and places it in imageView. execute must be given
     * one Boolean, because doInBackground reads rnd[0].
     */
    private class LoadCapcha extends AsyncTask<Boolean, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Boolean... rnd) {
            return getCapcha(rnd[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            imageView.setImageBitmap(result);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 3:
                Dialogs dialogs = new Dialogs(this, builder);
                dialog = dialogs.showDialog(id);
                break;
            default:
        }
        return dialog;
    }

    /**
     * Spinner adapter that uses the same spinner_row layout, with a text and an icon, for both the
     * closed spinner and its drop-down. Both views are produced by getCustomView.
     */
    public class MyCustomAdapter extends ArrayAdapter<StatusItem> {
        /**
         * Hides the outer TAG, so logs from the adapter carry their own tag.
         */
        static final String TAG = "MyCustomAdapter";

        public MyCustomAdapter(Context context, int textViewResourceId, List<StatusItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            try {
                // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only
                // when a row is first inflated.
                if (row == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    row = inflater.inflate(R.layout.spinner_row, null);
                    holder = new ViewHolder();
                    holder.tv_text = (TextView) row.findViewById(R.id.text);
                    holder.iv_icon = (ImageView) row.findViewById(R.id.icon);
                    row.setTag(holder);
                } else {
                    holder = (ViewHolder) row.getTag();
                }
                // Fills the row from the item at this position: its text goes to the label and its
                // icon_id to the image.
                StatusItem item = getItem(position);
                holder.tv_text.setText(item.text);
                holder.iv_icon.setImageResource(item.icon_id);
                return row;
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                return null;
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                return null;
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Out of memory error :(", e);
                return null;
            }
        }

        private class ViewHolder {
            TextView tv_text;
            ImageView iv_icon;
        }
    }

    /**
     * Posts the status title to the site's search endpoint through the logged-in client, encoding
     * the request as UTF-8 and decoding the reply as cp1251. When the page says there are no
     * similar entries, it returns a one-element array with the whole page text. Otherwise it
     * returns the text of every link, with duplicates removed and page order kept, so links "A",
     * "B", "A" give ["A", "B"]. A page with no links gives an empty array.
     */
    public String[] findDoubleStatus(String status) throws IOException {
        HttpPost httpost = new HttpPost("http://statuses.su/engine/ajax/find_news.php");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("title", status));
        httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        HttpResponse httpResponse = httpClient.execute(httpost);
        HttpEntity entity = httpResponse.getEntity();
        Document doc = Jsoup.parse(EntityUtils.toString(entity, "cp1251"));
        if (entity != null) {
            entity.consumeContent();
        }
        String[] statuses = null;
        if (doc.text().contains("Похожих новостей не найдено.")) {
            statuses = new String[]{doc.text()};
        } else {
            Elements elements = doc.select("a");
            // LinkedHashSet drops repeated titles and keeps the order of first appearance, so the
            // dialog lists them in the order the page shows them.
            Set<String> statusText = new LinkedHashSet<String>();
            int size = elements.size();
            for (int i = 0; i < size; i++) {
                statusText.add(elements.get(i).text());
            }
            statuses = statusText.toArray(new String[statusText.size()]);
        }
        return statuses;
    }
}
