/*
 * Builds several alert dialogs on a caller-supplied AlertDialog.Builder, picks the content by an
 * integer id, and saves the user's choices to the default SharedPreferences. Ids of 100 and above
 * show a multi-choice list of status categories, and their checked state is stored as a string of
 * '0' and '1' characters under a key that includes the id. Ids 1, 3 and 9 to 13 show a browser
 * prompt, a rules notice and a login form. The builder is held for the object's lifetime and every
 * call adds a title, buttons and content to it, so whatever an earlier call set stays unless it is
 * overwritten.
 */
package ru.drarovio.statuses.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.drarovio.statuses.R;

public class Dialogs {

    public static final String TAG = "Dialogs";
    /**
     * The builder is shared with the creator, and create() is called on it at the end of each
     * branch, so each returned dialog reflects every setting made on this builder so far.
     */
    private final AlertDialog.Builder builder; // экзмпляр билдера из производящего класса
    private final Context context; // текущий контекст на котором создаем диалоги

    /**
     * Конструктор для создания, в данном конструкторе получаем рабочий экземпляр
     * AlertDialog.Builder и контекст.
     * @param context        - текущий контекст
     * @param builder        - текущий рабочий экземпляр создателя диалоговых окон
     */
    public Dialogs(Context context , AlertDialog.Builder builder) {
        this.builder     = builder; // текущий экземпляр билдера
        this.context     = context; // текущий контекст
    }

    /**
     * Метод будет возвращать созданый диалог взависимости от переданого параметра.
     * @param id - идентификатор диалога
     * @return возвращаем созданый диалог
     */
    public AlertDialog showDialog(int id) {
        // Stays null for ids below 100 that match no case, such as 2 or 50, so callers receive
        // null for those.
        AlertDialog alertDialog = null;

        // Any id of 100 or more is treated as a widget category dialog, and the id becomes part of
        // the preference key so each widget keeps its own selection; for example, id 105 reads and
        // writes "widget_category_s105".
        if(id >= 100) {
            // категории добавочных виджетов со статусами
            final String[] options = context.getResources().getStringArray(R.array.widget_category_statuses);
            final boolean[] selections = new boolean[options.length];

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The default is a run of '0' characters, meaning nothing is checked; the loop below
            // reads one character per option, so the stored string must be at least as long as the
            // options array.
            final String cat = prefs.getString("widget_category_s" + id,
                    "00000000000000000000000000000000000000000000000000000000000000");
            final int len = selections.length;
            for(int i = 0; i < len; i++)
                selections[i] = (cat.charAt(i) == '1');
            builder.setTitle(R.string.pref_widget_category);
            builder.setMultiChoiceItems(options, selections, new DialogInterface.OnMultiChoiceClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                    // Only the local array changes while the dialog is open, and nothing is saved
                    // until OK is pressed, so closing the dialog any other way discards the edits.
                    selections[which] = isChecked;
                }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    final StringBuilder categoryes = new StringBuilder();
                    final int len = selections.length;
                    // Rebuilds the string with exactly one character per option, so after the
                    // first save its length equals the number of options.
                    for(int j = 0; j < len; j++) {
                        if (selections[j])
                            categoryes.append('1');
                        else
                            categoryes.append('0');
                    }
                    // сохраняем все в настройки
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("widget_category_s" + id, categoryes.toString());
                    // commit() writes synchronously, and its boolean result is not checked.
                    edit.commit();
                }
            });
            alertDialog = builder.create();
        } else {
            // циферки для диалогов < 100
            switch (id) {
                case 1:
                    // диалог для сообщения в браузер
                    builder.setMessage("\n" + context.getString(R.string.dlg_message_browser) + "\n\n");

                    builder.setTitle(context.getResources().getString(R.string.app_title));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);

                    // позитивная кнопка, идем в назначеный браузер
                    builder.setPositiveButton(context.getString(R.string.dlg_pbutton_browser), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // если ширина экрана больше 1024, то отключаем мобильную версию
                                final DisplayMetrics dm = context.getResources().getDisplayMetrics();
                                final Uri uri;
                                // Chooses the URL by the display width in pixels: a width of 1280
                                // picks the address whose query turns the mobile version off,
                                // while exactly 1024 or less opens the site root.
                                if (dm.widthPixels > 1024) {
                                    uri = Uri.parse("http://statuses.example/index.php?action=mobiledisable");
                                } else {
                                    uri = Uri.parse("http://statuses.example/");
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                // The activity is started from the stored context, and the catch
                                // below covers every Exception, so a missing browser only produces
                                // a log entry.
                                context.startActivity(intent);

                            } catch (Exception e) {
                                Log.e(TAG, e.getLocalizedMessage(), e);
                            }
                        }
                    });

                    // негативная кнопка, ничего не делаем просто выходим
                    builder.setNegativeButton(context.getString(R.string.dlg_nbutton_browser), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // закрываем диалог
                            dialog.cancel();
                        }
                    });
                    alertDialog = builder.create();
                    break;

                case 3:
                    // диалог с правилами добавления статусов
                    builder.setTitle("Правила добавления статусов");
                    builder.setIcon(android.R.drawable.ic_dialog_alert);

                    builder.setMessage("- Запрещается добавлять безсмысленные статусы, пример (рлофыр675632лпк)\n\n" +
                            "- Запрещается добавлять в конце статуса эмо ковычки, пример \")))\"\n\n" +
                            "- Запрещается добавлять одинаковые статусы!\n\n" +
                            "- Запрещается спам и реклама в любом виде!\n\n" +
                            "- Запрещается писать очень длинные статусы, ограничение 4 строки\n\n" +
                            "- Запрещается писать статусы со слеплеными словами, пример (я,вас,всех забаню и т.д.)\n\n" +
                            "- Категорически запрещается писать статусы с явными матами, пример правильного оформления (с*ка, х*й, б*я и т.д.)\n\n");

                    // позитивная кнопка, при нажатии больше не будем показывать правила
                    builder.setPositiveButton("Больше не показывать", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // больше не показывать диалог
                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            // Only the positive button writes show_rules; pressing the other
                            // button leaves the preference as it was.
                            edit.putBoolean("show_rules", false);
                            edit.commit();
                        }
                    });

                    // негативная кнопка, ничего не делаем закрываем окно
                    builder.setNegativeButton("Хорошо", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialog = builder.create();
                    break;

                // The five ids share one login layout; the id, captured by the click listener,
                // chooses which pair of preference keys receives the entered name and password.
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:

                    // отображение кастомной разметки диалога
                    final View categoryDetailView = LayoutInflater.from(context).inflate(R.layout.dialog_login,null);

                    // устанавливаем нужные данные в кастомном диалоге логина
                    builder.setTitle(context.getString(R.string.login_dialog_title));
                    builder.setView(categoryDetailView);

                    // позитивная кнопка, сохраняем логин-пароль
                    builder.setPositiveButton(context.getString(R.string.login_dialog_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            final SharedPreferences.Editor edit = prefs.edit();

                            // текущий кастомный диалог
                            AlertDialog loginDialog = (AlertDialog) dialog;

                            // получение введенных значений из полей EditText кастомного диалога
                            final String siteUser = ((EditText) loginDialog.findViewById(R.id.editUserName)).getText().toString().trim();
                            final String sitePass = ((EditText) loginDialog.findViewById(R.id.editPassword)).getText().toString().trim();

                            switch (id) {

                                case 9:
                                    edit.putString("s_user", siteUser);
                                    edit.putString("s_pass", sitePass);
                                    break;

                                case 10:
                                    edit.putString("o_user", siteUser);
                                    edit.putString("o_pass", sitePass);
                                    break;

                                case 11:
                                    edit.putString("v_user", siteUser);
                                    edit.putString("v_pass", sitePass);
                                    break;

                                case 12: // имя пользователя должно быть почтовым адресом
                                    if (siteUser.indexOf("@") > 0) {
                                        edit.putString("m_user", siteUser);
                                        edit.putString("m_pass", sitePass);
                                    } else {
                                        // выведем сообщение если введен неверный почтовый ящик
                                        Toast.makeText(context, "Неправильно введено имя пользователя.\n(формат ввода xxxxxxx@xxxx.xx)", Toast.LENGTH_LONG).show();
                                    }
                                    break;

                                case 13: 
                                    edit.putString("f_user", siteUser);
                                    edit.putString("f_pass", sitePass);
                                    break;
                            }
                            // Runs for every id, including a rejected case 12 where the editor
                            // holds no changes, so that commit writes nothing.
                            edit.commit();
                        }
                    });
                    // закрываем
                    builder.setNegativeButton(context.getString(R.string.login_dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialog = builder.create();
                    break;
            }
        }
        // Returns the created dialog without showing it, so the caller must call show() itself
        // despite the method name.
        return alertDialog;
    }

}
