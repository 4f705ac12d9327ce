/*
 * Posts a status text to one of four social sites by driving their mobile web pages. Each shareX
 * method reads the saved login and password from the default shared preferences, shows a
 * cancelable progress dialog and runs the matching setX method in an AsyncTask. setX logs in with
 * a DefaultHttpClient, uses Jsoup to take form targets and hidden fields from the returned HTML,
 * and posts the status. The result returns on the UI thread, which shows a toast and dismisses the
 * dialog. setX blocks on network I/O, which is why it only runs inside doInBackground.
 */
package ru.drarovio.statuses.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.drarovio.statuses.R;

public class SocialShare {
	static final String TAG = "SocialShare";
	
	/**
	 * Reads o_user and o_pass; if either is null or empty, only a toast pointing to the settings
	 * is shown and nothing is sent.
	 */
	public static void shareOdnoclassniki(Context context, String text) {
		String user;
		String pass;
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		user = preferences.getString("o_user", null);
		pass = preferences.getString("o_pass", null);

		if (user != null && user.length() > 0 && pass != null && pass.length()>0) {
			final String ocsiteUser = user;
			final String ocsitePass = pass;
			final String status = text;
			final Context ocContext = context;
			// ProgressDialog.show attaches to the context's window, so this needs a context that
			// can show dialogs; the site name is appended to the message.
			final ProgressDialog statusProgressDialog = ProgressDialog.show(ocContext, "", ocContext.getString(R.string.put_status)+" в Одноклассники", true);
			statusProgressDialog.setCancelable(true);
			AsyncTask<Void, Void, Integer> sendTask = new AsyncTask<Void, Void, Integer>(){
				// Runs off the main thread; any exception from the login or post, including
				// network failure, is logged and mapped to result 2.
				protected Integer doInBackground(Void... args) {
					Integer result;
					try {
						result = setOdnoclassniki(status, ocsiteUser, ocsitePass);
					} catch(Exception ee) {
						Log.e(TAG, ee.getLocalizedMessage(), ee);
						result = 2;
					}
					return result;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					try {
						// Codes from setOdnoclassniki: 0 shows the success toast, 1 the
						// login-error toast, 2 the generic error toast; any other value shows
						// nothing but the dialog is still dismissed.
						switch (result) {
						case 0: Toast.makeText(ocContext, ocContext.getString(R.string.toast_status_ok), Toast.LENGTH_LONG).show(); break;
						case 1: Toast.makeText(ocContext, ocContext.getString(R.string.toast_status_err_login), Toast.LENGTH_LONG).show(); break;
						case 2: Toast.makeText(ocContext, ocContext.getString(R.string.toast_status_err), Toast.LENGTH_LONG).show(); break;
						}
						if (statusProgressDialog!=null) statusProgressDialog.dismiss();
					} catch (Exception changeUI) {
						Log.e(TAG, changeUI.getLocalizedMessage(), changeUI);
					}
				}
			};
			// Returns at once; the caller gets no result, only the toast when the task finishes.
			sendTask.execute();
		} else Toast.makeText(context, context.getString(R.string.toast_status_setting), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Same flow as shareOdnoclassniki, with the v_user and v_pass preferences and setVKontakte's
	 * 0, 1 and 2 codes.
	 */
	public static void shareVKontakte(Context context, String text) {
		String user;
		String pass;
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		user = preferences.getString("v_user", null);
		pass = preferences.getString("v_pass", null);

		if (user != null && user.length() > 0 && pass != null && pass.length()>0) {
			final String vksiteUser = user;
			final String vksitePass = pass;
			final String status = text;
			final Context vkContext = context;
			final ProgressDialog statusProgressDialog = ProgressDialog.show(vkContext, "", vkContext.getString(R.string.put_status)+" в ВКонтакте", true);
			statusProgressDialog.setCancelable(true);
			AsyncTask<Void, Void, Integer> sendTask = new AsyncTask<Void, Void, Integer>(){
				protected Integer doInBackground(Void... args) {
					Integer result;
					try {
						result = setVKontakte(status, vksiteUser, vksitePass);
					} catch(Exception ee) {
						Log.e(TAG, ee.getLocalizedMessage(), ee);
						result = 2;
					}
					return result;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					try {
						switch (result) {
						case 0: Toast.makeText(vkContext, vkContext.getString(R.string.toast_status_ok), Toast.LENGTH_LONG).show(); break;
						case 1: Toast.makeText(vkContext, vkContext.getString(R.string.toast_status_err_login), Toast.LENGTH_LONG).show(); break;
						case 2: Toast.makeText(vkContext, vkContext.getString(R.string.toast_status_err), Toast.LENGTH_LONG).show(); break;
						}
						if (statusProgressDialog!=null) statusProgressDialog.dismiss();
					} catch (Exception changeUI) {
						Log.e(TAG, changeUI.getLocalizedMessage(), changeUI);
					}
				}
			};
			sendTask.execute();
		} else Toast.makeText(context, context.getString(R.string.toast_status_setting), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Same flow with m_user and m_pass, but the task result is a Boolean: true shows the success
	 * toast, false the generic error, and there is no separate login-error message.
	 */
	public static void shareMoyMir(Context context, String text) {
		String user;
		String pass;
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		user = preferences.getString("m_user", null);
		pass = preferences.getString("m_pass", null);

		if (user != null && user.length() > 0 && pass != null && pass.length()>0) {
			final String mmsiteUser = user;
			final String mmsitePass = pass;
			final String status = text;
			final Context mmContext = context;
			final ProgressDialog statusProgressDialog = ProgressDialog.show(mmContext, "", mmContext.getString(R.string.put_status)+" в Мой Мир", true);
			statusProgressDialog.setCancelable(true);
			AsyncTask<Void, Void, Boolean> sendTask = new AsyncTask<Void, Void, Boolean>(){
				protected Boolean doInBackground(Void... args) {
					Boolean result;
					try {
						result = setMoyMir(status, mmsiteUser, mmsitePass);
					} catch(ClientProtocolException ee1){
						Log.e(TAG, ee1.getLocalizedMessage(), ee1);
						result = true;
					} catch(Exception ee) {
						Log.e(TAG, ee.getLocalizedMessage(), ee);
						result = false;
					}
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					try {
						if (result) Toast.makeText(mmContext, mmContext.getString(R.string.toast_status_ok), Toast.LENGTH_LONG).show();
						else Toast.makeText(mmContext, mmContext.getString(R.string.toast_status_err), Toast.LENGTH_LONG).show();
						if (statusProgressDialog!=null) statusProgressDialog.dismiss();
					} catch (Exception changeUI) {
						Log.e(TAG, changeUI.getLocalizedMessage(), changeUI);
					}
				}
			};
			sendTask.execute();
		} else Toast.makeText(context, context.getString(R.string.toast_status_setting), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Same flow as the others, with the f_user and f_pass preferences and setFacebook's 0, 1 and 2
	 * codes.
	 */
	public static void shareFacebook(Context context, String text) {
		String user;
		String pass;
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		user = preferences.getString("f_user", null);
		pass = preferences.getString("f_pass", null);

		if (user != null && user.length() > 0 && pass != null && pass.length()>0) {
			final String fsiteUser = user;
			final String fsitePass = pass;
			final String status = text;
			final Context fContext = context;
			final ProgressDialog statusProgressDialog = ProgressDialog.show(fContext, "", fContext.getString(R.string.put_status)+" в Facebook", true);
			statusProgressDialog.setCancelable(true);
			AsyncTask<Void, Void, Integer> sendTask = new AsyncTask<Void, Void, Integer>(){
				protected Integer doInBackground(Void... args) {
					Integer result;
					try {
						result = setFacebook(status, fsiteUser, fsitePass);
					} catch(Exception ee) {
						Log.e(TAG, ee.getLocalizedMessage(), ee);
						result = 2;
					}
					return result;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					try {
						switch (result) {
						case 0: Toast.makeText(fContext, fContext.getString(R.string.toast_status_ok), Toast.LENGTH_LONG).show(); break;
						case 1: Toast.makeText(fContext, fContext.getString(R.string.toast_status_err_login), Toast.LENGTH_LONG).show(); break;
						case 2: Toast.makeText(fContext, fContext.getString(R.string.toast_status_err), Toast.LENGTH_LONG).show(); break;
						}
						if (statusProgressDialog!=null) statusProgressDialog.dismiss();
						
					} catch (Exception changeUI) {
						Log.e(TAG, changeUI.getLocalizedMessage(), changeUI);
					}
				}
			};
			sendTask.execute();
		} else Toast.makeText(context, context.getString(R.string.toast_status_setting), Toast.LENGTH_LONG).show();
	}        	
	
	/**
	 * Returns 0 after posting and 1 when the page reloaded after login has no status form; I/O
	 * errors propagate to the caller, which maps them to 2. One client serves every request, so
	 * cookies set by the login response go with the later requests.
	 */
	public static int setOdnoclassniki(final String status, final String user, final String pass) throws IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// Redirects are followed, so each request ends on the page the site finally sends back.
		httpclient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
		String htmlSource = ""; String requestLink = "https://m.ok.ru/";
		HttpGet httpget = new HttpGet(requestLink);  HttpResponse response = httpclient.execute(httpget);
		HttpEntity entity = response.getEntity();
		// The body is read into a string before consumeContent releases the connection.
		htmlSource = EntityUtils.toString( entity );
		// Jsoup's attr on the selection takes the first matching form that has an action, here the
		// login form on the start page.
		Document htmldoc = Jsoup.parse(htmlSource); requestLink = htmldoc.select("form").attr("action");
		if (entity != null) entity.consumeContent();
		HttpPost httppost = new HttpPost(requestLink);
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("fr.login", user)); nvps.add(new BasicNameValuePair("fr.password", pass)); nvps.add(new BasicNameValuePair("fr.needCaptcha", ""));
		// Credentials go with fixed values for fr.posted and fr.remember and an empty
		// fr.needCaptcha, encoded as UTF-8.
		nvps.add(new BasicNameValuePair("fr.posted", "set")); nvps.add(new BasicNameValuePair("fr.remember", "on")); httppost.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8));
		response = httpclient.execute(httppost); entity = response.getEntity();
		if (entity != null) entity.consumeContent();
		requestLink = "http://m.ok.ru/";
		// Reloads the start page in the logged-in session to find the status form and its
		// fr.posted value.
		httpget = new HttpGet(requestLink);  response = httpclient.execute(httpget);
		entity = response.getEntity();
		htmldoc = Jsoup.parse(EntityUtils.toString( entity )); requestLink = htmldoc.select("form").attr("action"); String posted = htmldoc.select("input[name=fr.posted]").attr("value");
		if (entity != null) entity.consumeContent();
		
		// without a status form on the page the login did not succeed
		if (requestLink.indexOf("UserStatus")<=0) {httpclient.getConnectionManager().shutdown(); return 1;} else {
			// The action is relative, so the host is prepended; the scraped fr.posted value is
			// sent back together with the status text.
			httppost = new HttpPost("http://m.ok.ru"+requestLink);
			nvps = new ArrayList <NameValuePair>();
			// The form encoding turns the literal + of button_submit into %2B.
			nvps.add(new BasicNameValuePair("fr.status", status)); nvps.add(new BasicNameValuePair("fr.posted", posted)); nvps.add(new BasicNameValuePair("button_submit", "+"));
			httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			response = httpclient.execute(httppost);
			entity = response.getEntity(); if (entity != null) entity.consumeContent();
			httpclient.getConnectionManager().shutdown();
			return 0;
		}
	}
	
	/**
	 * Returns 0 after posting and 1 when no status-edit form is found; I/O errors propagate. The
	 * login posts email and pass to the scraped form action, then follows an edit_status link from
	 * the response page to reach the form.
	 */
	public static int setVKontakte(final String status, final String user, final String pass) throws IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();httpclient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
		String htmlSource = ""; 
		String requestLink = "https://m.vk.com/login";
		HttpGet httpget = new HttpGet(requestLink); HttpResponse response = httpclient.execute(httpget);HttpEntity entity = response.getEntity();
		htmlSource = EntityUtils.toString( entity ); Document htmldoc = Jsoup.parse(htmlSource); requestLink = htmldoc.select("form").attr("action");
		if (entity != null) entity.consumeContent();
		
		HttpPost httppost = new HttpPost(requestLink); List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("email", user)); nvps.add(new BasicNameValuePair("pass", pass));
		httppost.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8)); response = httpclient.execute(httppost);
		entity = response.getEntity(); htmldoc = Jsoup.parse(EntityUtils.toString( entity ));
		if (entity != null) entity.consumeContent();
		
		// With no edit_status link the href is empty, so the next GET fetches the site root, and
		// the form search below decides the result.
		requestLink = htmldoc.select("a[href*=edit_status]").attr("href");
		httpget = new HttpGet("http://m.vk.com"+requestLink); response = httpclient.execute(httpget);
		// htmlSource is reused to hold the relative action of the form inside div.pp_edit_status;
		// Jsoup returns an empty string when it is absent, which leads to 1.
		entity = response.getEntity(); htmlSource = Jsoup.parse(EntityUtils.toString( entity )).select("div.pp_edit_status").select("form").attr("action");
		if (entity != null) entity.consumeContent();
		
		if (htmlSource!=null & htmlSource.length()>0) {
			httppost = new HttpPost("http://m.vk.com"+htmlSource);
			nvps = new ArrayList <NameValuePair>(); nvps.add(new BasicNameValuePair("message", status));
			httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8)); response = httpclient.execute(httppost);
			entity = response.getEntity(); if (entity != null) entity.consumeContent();
			httpclient.getConnectionManager().shutdown();
			return 0;
		} else {
			httpclient.getConnectionManager().shutdown();
			return 1;
		}
	}
	
	/**
	 * Returns true after posting and false when the user name is not login@domain or the publish
	 * page lacks its form; I/O errors propagate. Unlike the status post, the login form is encoded
	 * in Cp1251.
	 */
	public static boolean setMoyMir(final String status, final String user, final String pass) throws IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();httpclient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
		String htmlSource = ""; 
		String requestLink = "https://m.my.mail.ru";
		HttpGet httpget = new HttpGet(requestLink); HttpResponse response = httpclient.execute(httpget);HttpEntity entity = response.getEntity();
		htmlSource = EntityUtils.toString( entity ); Document htmldoc = Jsoup.parse(htmlSource); requestLink = htmldoc.select("form").attr("action");
		if (entity != null) entity.consumeContent();
		String login="";String domain="";
		// the user name has to be a full mailbox address: login@domain
		if (user.indexOf("@") > 0) {
			// Splits at the first @: "user@host" gives login "user" and domain "host"; a name that
			// starts with @ fails the check above like one without @.
			login = user.substring(0, user.indexOf("@"));
			domain = user.substring(user.indexOf("@")+1, user.length());
		} else {httpclient.getConnectionManager().shutdown(); return false;}
		HttpPost httppost = new HttpPost(requestLink);List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("Login", login));nvps.add(new BasicNameValuePair("Password", pass));nvps.add(new BasicNameValuePair("Domain", domain));nvps.add(new BasicNameValuePair("level", "1"));
		
		httppost.setEntity(new UrlEncodedFormEntity(nvps,"Cp1251"));response = httpclient.execute(httppost);
		entity = response.getEntity();
		if (entity != null) entity.consumeContent();
		
		// Fetches the publish page in the logged-in session; its hidden inputs feed the status
		// post.
		httpget = new HttpGet("http://m.my.mail.ru/my/publish"); response = httpclient.execute(httpget);
		entity = response.getEntity(); htmldoc = Jsoup.parse(EntityUtils.toString( entity ));
		
		if (entity != null) entity.consumeContent();
		// without the publish form on the page the login did not succeed
		if (htmldoc.select("input[name=ajax_call]").isEmpty()) {httpclient.getConnectionManager().shutdown(); return false;}
		
		// The endpoint path contains the login part of the address; every hidden field from the
		// publish page is sent back as read, and only arg_text carries the status.
		httppost = new HttpPost("http://m.my.mail.ru/mail/"+login+"/ajax");nvps = new ArrayList <NameValuePair>();
		
		nvps.add(new BasicNameValuePair("ajax_call", htmldoc.select("input[name=ajax_call]").attr("value")));
		nvps.add(new BasicNameValuePair("func_name", htmldoc.select("input[name=func_name]").attr("value")));
		nvps.add(new BasicNameValuePair("mna", htmldoc.select("input[name=mna]").attr("value")));
		nvps.add(new BasicNameValuePair("mnb", htmldoc.select("input[name=mnb]").attr("value")));
		nvps.add(new BasicNameValuePair("encoding", htmldoc.select("input[name=encoding]").attr("value")));
		nvps.add(new BasicNameValuePair("arg_text", status));
		nvps.add(new BasicNameValuePair("arg_audio", htmldoc.select("input[name=arg_audio]").attr("value")));
		nvps.add(new BasicNameValuePair("arg_photo", htmldoc.select("input[name=arg_photo]").attr("value")));
		nvps.add(new BasicNameValuePair("arg_func_name", htmldoc.select("input[name=arg_func_name]").attr("value")));
		nvps.add(new BasicNameValuePair("arg_sticky", htmldoc.select("input[name=arg_sticky]").attr("value")));
		nvps.add(new BasicNameValuePair("no_js", htmldoc.select("input[name=no_js]").attr("value")));
		nvps.add(new BasicNameValuePair("back", htmldoc.select("input[name=back]").attr("value")));

		httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8)); 
		response = httpclient.execute(httppost); entity = response.getEntity();if (entity != null) entity.consumeContent();
		httpclient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * Returns 0 after posting and 1 when the page reloaded after login has no form#composer_form;
	 * I/O errors propagate.
	 */
	public static int setFacebook(final String status, final String user, final String pass) throws IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();httpclient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
		String htmlSource = "";String requestLink = "https://m.facebook.com/";
		HttpGet httpget = new HttpGet(requestLink); HttpResponse response = httpclient.execute(httpget);HttpEntity entity = response.getEntity();
		htmlSource = EntityUtils.toString( entity ); Document htmldoc = Jsoup.parse(htmlSource); requestLink = htmldoc.select("form").attr("action");
		if (entity != null) entity.consumeContent();
		// The login goes to the action of the first form on the start page.
		HttpPost httppost = new HttpPost(requestLink);
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("email", user));nvps.add(new BasicNameValuePair("pass", pass));
		httppost.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8)); response = httpclient.execute(httppost); entity = response.getEntity();
		if (entity != null) entity.consumeContent();
		
		// Reloads the start page in the logged-in session to find the composer form.
		httpget = new HttpGet("http://m.facebook.com/"); response = httpclient.execute(httpget);entity = response.getEntity();
		htmlSource = EntityUtils.toString( entity );
		// Jsoup gives an empty string when the composer form is missing, and the check below turns
		// that into 1.
		htmldoc = Jsoup.parse(htmlSource); requestLink = htmldoc.select("form#composer_form").attr("action");
		if (entity != null) entity.consumeContent();
		
		if (requestLink!=null & requestLink.length()>0) {
			// The action is relative, so the host is prepended.
			requestLink = "http://m.facebook.com"+ requestLink;
			httppost = new HttpPost(requestLink); nvps = new ArrayList <NameValuePair>();
			// fb_dtsg, charset_test, privacy and csid are copied from the page's hidden inputs;
			// the other fields are fixed values, with the status text in status.
			nvps.add(new BasicNameValuePair("fb_dtsg", htmldoc.select("input[name=fb_dtsg]").attr("value")));
			nvps.add(new BasicNameValuePair("charset_test", htmldoc.select("input[name=charset_test]").attr("value")));
			nvps.add(new BasicNameValuePair("rating", "0"));
			nvps.add(new BasicNameValuePair("status", status));
			nvps.add(new BasicNameValuePair("target", ""));
			nvps.add(new BasicNameValuePair("referrer", "feed"));
			nvps.add(new BasicNameValuePair("ctype", "inline"));
			nvps.add(new BasicNameValuePair("cver", "legacy"));
			nvps.add(new BasicNameValuePair("privacy", htmldoc.select("input[name=privacy]").attr("value")));
			nvps.add(new BasicNameValuePair("csid", htmldoc.select("input[name=csid]").attr("value")));
			httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8)); response = httpclient.execute(httppost);
			entity = response.getEntity(); if (entity != null) entity.consumeContent();
			httpclient.getConnectionManager().shutdown();
			return 0;
		} else {
			httpclient.getConnectionManager().shutdown();
			return 1;
		}
	}
}
