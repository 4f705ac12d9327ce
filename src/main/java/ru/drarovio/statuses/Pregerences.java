/*
 * Preference screen that picks its theme the same way MainActivity does. Each of its five login
 * entries opens the dialog of the same number from Dialogs. When the intent carries a widget id,
 * it reports success to the host at once and sends that widget an update when the category dialog
 * closes.
 */
package ru.drarovio.statuses;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ru.drarovio.statuses.dialogs.Dialogs;
import ru.drarovio.statuses.widget.WidgetProvider;

/**
 * Settings. Entries login9..login13 open the login dialogs 9..13 of Dialogs. Started as a placed
 * widget's configure step, it first asks for that widget's categories (dialog widget id + 100).
 */
public class Pregerences extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("app_theme", "Светлая").contains("Темная")) {
			setTheme(R.style.AppBaseThemeDark);
		}
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Keys login9 to login13 must all exist in R.xml.preferences; findPreference returns null
		// for a missing key, and the listener call would then throw.
		for (int id = 9; id <= 13; id++) {
			findPreference("login" + id).setOnPreferenceClickListener(this);
		}
		final int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Setting RESULT_OK before the dialog shows means the host keeps the placed widget
			// even if the user leaves without choosing.
			setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
			AlertDialog dialog = new Dialogs(this, new AlertDialog.Builder(this)).showDialog(widgetId + 100);
			// the host sends no first update to a widget with a configure step
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					// An explicit update broadcast to WidgetProvider that carries only this
					// widget's id.
					sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, Pregerences.this, WidgetProvider.class)
							.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
				}
			});
			dialog.show();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The digits after "login" give the dialog number, so "login12" yields 12. Only the five
		// keys registered in onCreate reach here.
		int id = Integer.parseInt(preference.getKey().substring("login".length()));
		new Dialogs(this, new AlertDialog.Builder(this)).showDialog(id).show();
		return true;
	}
}
