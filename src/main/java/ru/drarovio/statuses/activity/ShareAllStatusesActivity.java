/*
 * Shows a status text passed in by the launching intent and lets the user edit it and tick up to
 * three social services. It then posts the text to each ticked service on a background task.
 * pressOk copies the text and the ticks on the UI thread. An AsyncTask reads each service's stored
 * login and password from the default shared preferences, calls the matching SocialShare method
 * and builds one report line per service, updating the progress dialog as it goes. When the task
 * ends, the report is shown as a toast and the activity closes, while the theme preference,
 * analytics start/stop and an optional ad banner are handled around this flow.
 */
package ru.drarovio.statuses.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import ru.drarovio.statuses.ApplicationEx;
import ru.drarovio.statuses.Pregerences;
import ru.drarovio.statuses.R;
import ru.drarovio.statuses.dialogs.AboutDialogFragment;
import ru.drarovio.statuses.utils.SocialShare;
import ru.drarovio.utilslibrary.ad.AdBanner;

public class ShareAllStatusesActivity extends ActionBarActivity {
	public final static String TAG = "ShareAllStatusesActivity";
	private ApplicationEx app;
	private AdBanner mAdBanner;
    public void onStart() {
        super.onStart();

        // Get an Analytics tracker to report app starts & uncaught exceptions etc.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        //Stop the analytics tracking
        EasyTracker.getInstance(this).activityStop(this);
    }
    /**
     * Status text shown in the editor: taken from saved state after a recreate, otherwise from the
     * "status" extra of the starting intent.
     */
    public String status;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme comes from the "app_theme" preference by substring match and must be set
		// before super.onCreate and setContentView, because views inflated afterwards use the
		// theme already set; the default value does not contain the dark marker, so an unset
		// preference gives the light theme.
		Boolean dark=PreferenceManager
	    	    .getDefaultSharedPreferences(this).getString("app_theme","Светлая").contains("Темная");
		if(dark){
			this.setTheme(R.style.AppBaseThemeDark);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_share);
		app = ((ApplicationEx) this.getApplicationContext());
		// Saved state wins over the intent so that text edited before a configuration change is
		// kept, since onSaveInstanceState stores the current editor text under the same key.
		if (savedInstanceState != null)
			status = savedInstanceState.getString("status");
		else
			status = getIntent().getExtras().getString("status");
		TextView statusEditText =  (TextView)findViewById(R.id.statusEditText);
        statusEditText.setText(status);
        // The banner is only built when the ad parameters allow ads; otherwise mAdBanner stays
        // null.
        if(app.adParams.isAdShow()){
        	mAdBanner = new AdBanner("ca-app-pub-0000000000000000/0000000000",this,(LinearLayout)findViewById(R.id.socialFrameReklama),null,app.adParams);
			mAdBanner.loadAd(app.adParams);
        }
	}    
		
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			// If ads were switched off while this activity was in the background, an existing
			// banner is hidden on return; the null check covers the case where onCreate built no
			// banner.
			if (!app.adParams.isAdShow()&&mAdBanner!=null) {
				mAdBanner.hide();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the text as currently edited, not the original extra.
		savedInstanceState.putString("status", ((TextView)findViewById(R.id.statusEditText)).getText().toString());
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {

	     MenuInflater inflater = getMenuInflater();
	     inflater.inflate(R.menu.favorites_menu, menu);
	     return true;
	 }
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = new Intent();
		// Every item, including ids not matched below, is reported as handled by returning true.
		switch (item.getItemId()) {
			case R.id.item_settings:
				intent.setClass(getApplicationContext(), Pregerences.class);
				this.startActivity(intent);
				break;
			case R.id.item_about:
				FragmentManager fm = getSupportFragmentManager();
				AboutDialogFragment dialogFragment = new AboutDialogFragment();
				dialogFragment.show(fm, "AboutDialogFragment");		
				break;
		}
		
		return true;
	}

	public void pressCancel(View view){
		finish();
	}
	public void pressOk(View view){
		final TextView statusEditText =  (TextView)findViewById(R.id.statusEditText);
		final CheckBox classmatesCheckBox =  (CheckBox)findViewById(R.id.classmatesCheckBox);
		final CheckBox vkontakteCheckBox =  (CheckBox)findViewById(R.id.vkontakteCheckBox);
		final CheckBox moimirCheckBox =  (CheckBox)findViewById(R.id.moimirCheckBox);
		// The text and the ticks are read here on the UI thread, before the task starts, so the
		// worker uses these copies and not the views.
		final String final_status=statusEditText.getText().toString();
		final boolean classmates=classmatesCheckBox.isChecked(), vkontakte=vkontakteCheckBox.isChecked(), moimir=moimirCheckBox.isChecked();
		// With nothing ticked, no task starts and only a toast asks the user to choose a service.
		if(classmates || vkontakte || moimir){
			@SuppressWarnings("deprecation")
			final ProgressDialog statusProgressDialog = ProgressDialog.show(ShareAllStatusesActivity.this, "", getString(R.string.put_status), true);
			// The user can dismiss the dialog, but that does not cancel the task, which still
			// finishes, shows its toast and closes the activity.
			statusProgressDialog.setCancelable(true);
			AsyncTask<Void, String, String> task=new AsyncTask<Void, String, String>(){
				@Override
				public void onProgressUpdate(String... args){
					try{
						statusProgressDialog.setMessage(getString(R.string.put_status)+args[0]);
					}catch(Exception e){
						Log.e(TAG, e.getLocalizedMessage(), e);
					}
				}
				@Override
				protected String doInBackground(Void... params) {
					// Builds the report: each ticked service adds a label and one outcome, and
					// every service after the first starts on a new line, so ticking all three
					// gives three lines.
					String message="";
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ShareAllStatusesActivity.this);
					if(classmates){
						int res;
						message+="Одноклассники: ";
						publishProgress(" в Одноклассники");
						String ocsiteUser=prefs.getString("o_user",null);
						String ocsitePass=prefs.getString("o_pass",null);
						// A missing or empty login or password skips the network call and records
						// a configuration error for that service.
						if(ocsiteUser!=null&&ocsiteUser.length()>0&&ocsitePass!=null&&ocsitePass.length()>0){
							try{
								res=SocialShare.setOdnoclassniki(final_status,ocsiteUser,ocsitePass);
								// The first two services return an int code, where 0 means the
								// status was set and 1 means a login failure; any other code adds
								// nothing after the service label.
								switch(res){
									case 0:
										message+="Статус установлен.";
										break;
									case 1:
										message+="ОШИБКА. Не правильный логин или пароль.";
										break;
								}
							}catch(Exception e){
								// Exceptions are caught per service, so a failure on one service
								// does not stop the services after it.
								message+="ОШИБКА. Статус не был установлен.";
							}
						}else{
							message+="ОШИБКА. Не настроенны логин/пароль.";
						}
					}
					if(vkontakte){
						int res;
						if(message.length()>0)message+="\n";
						message+="ВКонтакте: ";
						publishProgress(" в ВКонтакте");
						String vksiteUser=prefs.getString("v_user",null);
						String vksitePass=prefs.getString("v_pass",null);
						if(vksiteUser!=null&&vksiteUser.length()>0&&vksitePass!=null&&vksitePass.length()>0){
							try{
								res=SocialShare.setVKontakte(final_status,vksiteUser,vksitePass);
								switch(res){
									case 0:
										message+="Статус установлен.";
										break;
									case 1:
										message+="ОШИБКА. Не правильный логин или пароль.";
										break;
								}
							}catch(Exception e){
								message+="ОШИБКА. Статус не был установлен.";
							}
						}else{
							message+="ОШИБКА. Не настроенны логин/пароль.";
						}
					}
					if(moimir){
						boolean res;
						if(message.length()>0)message+="\n";
						message+="Мой мир: ";
						publishProgress(" в Мой мир");
						String mmsiteUser=prefs.getString("m_user",null);
						String mmsitePass=prefs.getString("m_pass",null);
						if(mmsiteUser!=null&&mmsiteUser.length()>0&&mmsitePass!=null&&mmsitePass.length()>0){
							try{
								// This service reports a boolean instead of a code, so only
								// success or a generic failure can be recorded.
								res=SocialShare.setMoyMir(final_status,mmsiteUser,mmsitePass);
								if(res){
									message+="Статус установлен.";
								}else{
									message+="ОШИБКА. Статус не был установлен.";
								}
							}catch(Exception e){
								message+="ОШИБКА. Статус не был установлен.";
							}
						}else{
							message+="ОШИБКА. Не настроенны логин/пароль.";
						}
					}
					return message;
				}
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					try{
						Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
						if(statusProgressDialog!=null)statusProgressDialog.dismiss();
						ShareAllStatusesActivity.this.finish();
					}catch(Exception e){
						Log.e(TAG, e.getLocalizedMessage(), e);
					}
				}
			};
			task.execute();
		}else{
			Toast.makeText(this, getString(R.string.social_dialog_nochecked), Toast.LENGTH_LONG).show();
		}
	}
}
