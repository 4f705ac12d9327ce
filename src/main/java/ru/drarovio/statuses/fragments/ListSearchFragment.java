/*
 * Runs a text search against a remote status site and shows the results as an endlessly scrolling
 * list of statuses. searchContent resets the list and adapter and starts a DownloadContent task.
 * That task posts the search form, parses the returned HTML with Jsoup into StatusItem objects,
 * and marks ids never seen before using a set kept in an external cache file. On the UI thread it
 * appends the items, then switches between the progress, error and list frames. The scroll
 * listener, the retry button and the failure path all re-enter through updateList, sharing the
 * paging fields result_from, search_start and search_end and the retry budget update.
 */
package ru.drarovio.statuses.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.twotoasters.jazzylistview.JazzyListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.drarovio.statuses.MainActivity;
import ru.drarovio.statuses.Pregerences;
import ru.drarovio.statuses.R;
import ru.drarovio.statuses.activity.ShareAllStatusesActivity;
import ru.drarovio.statuses.adapters.StatusArrayAdapter;
import ru.drarovio.statuses.dialogs.AboutDialogFragment;
import ru.drarovio.statuses.utils.DBHelper;
import ru.drarovio.statuses.utils.EndlessScrollListener;
import ru.drarovio.statuses.utils.SocialShare;
import ru.drarovio.statuses.utils.StatusItem;
import ru.drarovio.statuses.utils.Utils;
import ru.drarovio.utilslibrary.file.ExternalFileCache;

public class ListSearchFragment extends Fragment implements AdapterView.OnItemClickListener{
	static final String TAG="ListSearchFragment";
	private final int CONTEXT_MENU_FAVORITE = 100;
	private final int CONTEXT_MENU_COPY_AS_TEXT = 101;
	private final int CONTEXT_MENU_SHARE =102;
	private final int CONTEXT_MENU_SHARE_CLASSMATES =103;
	private final int CONTEXT_MENU_SHARE_VKONTAKTE = 104;
	private final int CONTEXT_MENU_SHARE_MOIMIR = 105;
	private final int CONTEXT_MENU_SHARE_FACEBOOK = 106;
	private final int CONTEXT_MENU_SHARE_EDIT = 107;
	private final int CONTEXT_MENU_MAKE_POST = 108;
	private ActionBarActivity mActivity;
	private JazzyListView statusListView;
	private StatusArrayAdapter adapter;
	private RelativeLayout progressFrame;
	private RelativeLayout errorFrame;
	private LinearLayout listFrame;
    private ProgressBar progressBar;
	private List<StatusItem> statusList;
	/**
	 * Retry budget: each failed download that is not an empty search spends one unit and starts
	 * again, so 15 allows the first attempt plus 15 retries before the error frame shows.
	 */
	public int update=15;
	/**
	 * Paging state sent with each request: result_from is the offset of the first result and grows
	 * by 40 per page, search_start is the page number, and search_end is the page count derived
	 * from the response.
	 */
	public int result_from=1;
	public int search_start=1;
	public int search_end=0;
	public String search_str="";
	private Boolean dark = false;
	private Boolean svipe = false;
	/**
	 * Set only in onPostExecute when the page has a forward navigation link; the scroll listener
	 * loads more only while it is true.
	 */
	private boolean isNextResults = false;
	private View mRootView;

	//  "Пустой" обработчик прикосновения, необходимый для блокировки
	// касаний списка пока frame-ы отображаются
	View.OnTouchListener nolistener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {return true;}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = (ActionBarActivity) getActivity();
		mRootView = inflater.inflate(R.layout.fragment_list_search, null);
		initCtrls();
        return mRootView;
	}

	/**
	 * Looks up the three frames, the list and the progress bar, and wires their listeners, the
	 * theme and the list animation. The whole setup sits in one try, so a failure part way through
	 * is only logged and leaves later fields unset.
	 */
	void initCtrls(){
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			
			// Темный стиль, если выбран в настройках
	        dark=prefs.getString("app_theme", "Светлая").contains("Темная");
	        
	        // Получаем ссылки на frame-ы страницы
	        progressFrame = (RelativeLayout) mRootView.findViewById(R.id.progressFrame);
	        errorFrame = (RelativeLayout) mRootView.findViewById(R.id.errorFrame);
	        listFrame = (LinearLayout) mRootView.findViewById(R.id.listFrame);
	        
	        progressFrame.setOnTouchListener(nolistener);
	        errorFrame.setOnTouchListener(nolistener);
	        
	        ImageView progressImage=(ImageView) mRootView.findViewById(R.id.loaderImage);
	        progressImage.setImageResource(R.drawable.search_button);
			
	        // Обрабатываем касание кнопки "Обновить", для перезагрузки страниицы
			Button retryButton = (Button) mRootView.findViewById(R.id.retryButton);
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Restoring the full budget lets a manual retry get its own 15 automatic
					// retries.
					update=15;
					updateList();
				}
			});
			// Получаем ссылку на список и устанавливаем обработчики касания
	        // и прокрутки
			statusListView = (JazzyListView) mRootView.findViewById(R.id.searchList);
			statusListView.setOnItemClickListener(this);
	        
			statusListView
			.setOnScrollListener(new EndlessScrollListener() {
   				@Override
   				public void onLoadMore(int page, int totalItemsCount) {
					
					// Each new page moves the offset by one page of 40 results. For example, page
					// 1 starts at offset 1 and page 2 at offset 41.
					if(isNextResults){
						update=15;
						result_from=result_from+40;
						search_start++;
						updateList();
					}
   				}
   			});
			// Устанавливаем анимационный эффект списка
			String[] effects=getResources().getStringArray(R.array.effects);
			HashMap<String, Integer> effectMap = new HashMap<String, Integer>();
			int i=0;
			for(String s:effects)
				effectMap.put(s, i++);

			String effect=prefs.getString("status_effects","SlideIn");

			statusListView.setTransitionEffect( effectMap.get(effect));
	        statusListView.setDrawSelectorOnTop(true);
			registerForContextMenu(statusListView);
			if(dark)
				statusListView.setBackgroundColor(Color.BLACK);      
			else
				statusListView.setBackgroundColor(Color.WHITE);      
			  
	        progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
			
		} catch (Exception e) {
			Log.i(TAG, e.getLocalizedMessage(),e);
		}		
	}
	
	// Производим поиск для текста, переданного по параметру
	public void searchContent(String text) {
		// Builds a fresh list and adapter before the old list is cleared, so the adapter never
		// holds a list that is being emptied. DownloadContent appends into the new statusList, so
		// a search has to start here for the list and adapter to exist.
		List<StatusItem> tmpList = statusList;
		statusList = new ArrayList<StatusItem>();
		if (dark)
			adapter = new StatusArrayAdapter(mActivity, R.layout.list_statuses_item_b,
					statusList, 1);
		else
			adapter = new StatusArrayAdapter(mActivity, R.layout.list_statuses_item_w,
					statusList, 1);
		adapter.notifyDataSetChanged();
		statusListView.setAdapter(adapter);
		statusListView.invalidateViews();
		if (tmpList != null){
			try{
				tmpList.clear();
			}catch (Exception e) {
				Log.e(TAG,e.getMessage(),e);
			}	
		}
		System.gc();
		// The paging fields are not reset here; only the query text changes before the download
		// starts.
		search_str = text;
		updateList();
	}
	
	public void updateList() {
		// AsyncTask instances run only once, so every load or retry needs a new task.
		DownloadContent mDownloadContent = new DownloadContent();
		mDownloadContent.execute();
	}
	
	// Обработка касания позиции в списке: если установлен флаг свайпа,
	// сбрасываем его, иначе подсказываем про долгое нажатие
	@Override
	public void onItemClick(AdapterView<?> parent, View v,
			int position, long id) {
		// A click that follows a swipe only clears the flag and shows no hint.
		if (svipe){
			svipe = false;
		}
		else
			Toast.makeText(mActivity,
					getString(R.string.toast_long_tap),
					Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.feature_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		
		switch (item.getItemId()) {
		case R.id.item_settings:
			intent.setClass(mActivity.getApplicationContext(), Pregerences.class);
			startActivity(intent);
			break;
		case R.id.item_about:
    		FragmentManager fm = mActivity.getSupportFragmentManager();
    		AboutDialogFragment aboutDialog = new AboutDialogFragment();
    		aboutDialog.show(fm, "AboutDialogFragment");
			break;
		// Switches to the favorites fragment held by MainActivity by hiding the two list
		// fragments, and reloads it only if it is already attached.
		case R.id.item_favorites:
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.hide(((MainActivity)mActivity).lsFragment);
			ft.hide(((MainActivity)mActivity).lsrFragment);
			ft.show(((MainActivity)mActivity).lfFragment);
			ft.commit();
			
			if (((MainActivity)mActivity).lfFragment.isAdded()) {
				((MainActivity)mActivity).lfFragment.updateList();
			} 		
			break;
		}
		return true;
	}
	
	// Функции для контекстного меню
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The three sharing entries guarded below appear unless their preference is set to false.
		// The other entries always appear.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		menu.add(Menu.NONE, CONTEXT_MENU_FAVORITE, Menu.NONE,
				R.string.mi_favorite);
		menu.add(Menu.NONE, CONTEXT_MENU_COPY_AS_TEXT, Menu.NONE,
				R.string.mi_copy_as_text);
		menu.add(Menu.NONE, CONTEXT_MENU_SHARE, Menu.NONE,
				R.string.mi_share);
		if (prefs.getBoolean("show_classmates",true))
			menu.add(Menu.NONE, CONTEXT_MENU_SHARE_CLASSMATES, Menu.NONE,
					R.string.mi_share_classmates);
		if (prefs.getBoolean("show_vkontakte",true))
			menu.add(Menu.NONE, CONTEXT_MENU_SHARE_VKONTAKTE, Menu.NONE,
					R.string.mi_share_vkontakte);
		if (prefs.getBoolean("show_moimir",true))
			menu.add(Menu.NONE, CONTEXT_MENU_SHARE_MOIMIR, Menu.NONE,
					R.string.mi_share_moimir);
		menu.add(Menu.NONE, CONTEXT_MENU_SHARE_FACEBOOK, Menu.NONE,
				R.string.mi_share_facebook);
		menu.add(Menu.NONE,CONTEXT_MENU_SHARE_EDIT, Menu.NONE,
				R.string.mi_share_edit_set);
		menu.add(Menu.NONE,CONTEXT_MENU_MAKE_POST, Menu.NONE,
				R.string.mi_make_post);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every entry below reads statusList at the long-pressed position. A position outside the
		// list throws IndexOutOfBoundsException, which each case catches and logs.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()){
		case CONTEXT_MENU_FAVORITE:
		{
			try {
				DBHelper dbhelper = new DBHelper(mActivity);
				SQLiteDatabase db = dbhelper.getWritableDatabase();
				
				// The id is passed as a string argument so the query matches rows whose status_id
				// equals it.
				String status_id=String.valueOf(statusList.get(acmi.position).id);

				String[] selectionArgs={status_id};
				
				Cursor c = db.query("favorites",  // название таблицы
						null,         // список колонок (null для * 
						"status_id = ?",// условие выборки
						selectionArgs,   // значения для условия
						null,       // группировка
						null,       // фильтры для групп строк
						null);      // порядок сортировки

				// A row is inserted only when no favorite with this id exists; a repeat add shows
				// a different toast and writes nothing.
				if(c.getCount()==0){
					ContentValues cv = new ContentValues();
					cv.put("status_id", statusList.get(acmi.position).id);
					cv.put("icon", statusList.get(acmi.position).icon);
					cv.put("status", statusList.get(acmi.position).text);				
					long rowID = db.insert("favorites", null, cv);
					Log.i(TAG, "Status in favorite rowID="+ rowID);
					Toast.makeText(mActivity,
							getString(R.string.toast_add_favorites),
							Toast.LENGTH_SHORT).show();
				}
				else
					Toast.makeText(mActivity,
							getString(R.string.toast_add_favorites_double),
							Toast.LENGTH_SHORT).show();					
				// The cursor and helper are closed only on the success path; an exception skips
				// both.
				c.close();
				dbhelper.close();
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(),e);					
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(),e);  
			}

			return true;			
		}
		case CONTEXT_MENU_COPY_AS_TEXT:
		{
			try {
				ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(statusList.get(acmi.position).text);
				Toast.makeText(mActivity,
						getString(R.string.toast_in_clipboard),
						Toast.LENGTH_SHORT).show();					
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(),e);					
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(),e);  
			}

			return true;			
		}  
		case CONTEXT_MENU_SHARE:
		{
			try {
		        Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT,statusList.get(acmi.position).text);
		        startActivity(Intent.createChooser(intent, getString(R.string.mi_share)));
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(),e);		
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(),e);  
			}
			return true;			
		}  
		case CONTEXT_MENU_SHARE_CLASSMATES:
		{
			try {
				SocialShare.shareOdnoclassniki(mActivity, statusList.get(acmi.position).text);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(),e);		
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(),e);  
			}
			return true;			
		}
		case CONTEXT_MENU_SHARE_VKONTAKTE:
		{
			try {
				SocialShare.shareVKontakte(mActivity,statusList.get(acmi.position).text);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(),e);		
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(),e);  
			}
			return true;			
		}
		case CONTEXT_MENU_SHARE_MOIMIR:
		{
			try {
				SocialShare.shareMoyMir(mActivity,statusList.get(acmi.position).text);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(),e);		
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(),e);  
			}
			return true;			
		}
		case CONTEXT_MENU_SHARE_FACEBOOK:
		{
			try {
				SocialShare.shareFacebook(mActivity,statusList.get(acmi.position).text);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(),e);
			}
			return true;
		}
		case CONTEXT_MENU_SHARE_EDIT:
		{
			try{
				Intent sintent = new Intent();	
				sintent.putExtra("status", statusList.get(acmi.position).text);
				sintent.setClass(mActivity, ShareAllStatusesActivity.class);
				startActivity(sintent);	
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(),e);		
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(),e);  
			}
			return true;			
		}
		case CONTEXT_MENU_MAKE_POST:
		{
			try{
				PackageManager pm =mActivity.getPackageManager();
				// getApplicationInfo throws NameNotFoundException when the companion package is
				// not installed, which leads to the install prompt below. If it is installed but
				// has no activity for the action, the ActivityNotFoundException is only logged.
				ApplicationInfo ai = pm.getApplicationInfo("ru.drarovio.postcard", 0);
				if(ai.packageName.equals("ru.drarovio.postcard")){

					Intent mpintent = new Intent();	
					mpintent.setAction("MAKE_POST_CARD");
					mpintent.putExtra("text", statusList.get(acmi.position).text);
					startActivity(mpintent);
				}

			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(),e);		
			}
			catch (ActivityNotFoundException e) {
				Log.v(TAG, "Нету Posta");
			}
			catch(PackageManager.NameNotFoundException e)
			{
				showPostCardDialog();
			}
			
			catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(),e);  
			}
			return true;			
		}	
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Asks whether to open the store page for the companion package. The negative button has no
	 * listener, so it only closes the dialog.
	 */
	public void showPostCardDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.post_dlg_title);
        builder.setNegativeButton(R.string.post_dlg_no, null);

        builder.setPositiveButton(R.string.post_dlg_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {


                try {
                    Uri uri = Uri.parse("market://details?id=" + "ru.drarovio.postcard");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                }
                catch (ActivityNotFoundException e) {
                	Log.e(TAG, e.getLocalizedMessage(),e);

                }

            }});


        builder.show();
	}

	
	/**
	 * Fetches and parses one page of search results off the UI thread. A null result means a
	 * failure or no results, and no_search tells the two apart.
	 */
	class DownloadContent extends AsyncTask<Void, Document, Document> {
		static final String TAG="DownloadContent";
		/**
		 * Set when the response has no result summary, so onPostExecute shows the no-results toast
		 * instead of retrying.
		 */
		private boolean no_search=false;
		// The page's statuses; the list on screen takes them on the UI thread, in onPostExecute.
		private final List<StatusItem> loaded = new ArrayList<StatusItem>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The full-screen loader covers only the first page; when items are already shown, the
			// bar under the list turns indeterminate instead.
			if (statusList==null || statusList.isEmpty()){
				listFrame.setVisibility(View.GONE);
				errorFrame.setVisibility(View.GONE);
				progressFrame.setVisibility(View.VISIBLE);
			}
			else
				progressBar.setIndeterminate(true);
		}
			
		@Override
		protected Document doInBackground(Void... params) {
			Document document = null;
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				httpClient.getParams().setBooleanParameter(
						"http.protocol.handle-redirects", true);

				HttpPost httpPost = new HttpPost("http://statuses.su/index.php?do=search");
				
				
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("do", "search"));
				nvps.add(new BasicNameValuePair("full_search", "0"));
				// The server returns 40 results per request, starting at result_from.
				nvps.add(new BasicNameValuePair("result_from", String.valueOf(result_from)));
				nvps.add(new BasicNameValuePair("result_num", "40"));
				nvps.add(new BasicNameValuePair("search_start", String.valueOf(search_start)));
				nvps.add(new BasicNameValuePair("story", search_str));
				nvps.add(new BasicNameValuePair("subaction", "search"));
				// The form is encoded in cp1251, and the response is decoded in cp1251 below, so
				// Cyrillic queries and results round-trip.
				httpPost.setEntity(new UrlEncodedFormEntity(nvps,"cp1251"));

				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				String responseString=EntityUtils.toString(entity, "cp1251");
                if (entity != null) {
                    entity.consumeContent();
                }
                document = Jsoup.parse(responseString); 
				
				// An empty summary span means the search matched nothing; setting document to null
				// here sends onPostExecute down the no-results path.
				if(document.select("span.sresult").text().isEmpty()){ //there isn't result
					no_search=true;
					document=null;
				} else {
					// Takes the text after its first 26 characters up to the first space as the
					// total result count. For example, a count of 95 gives 95/40 = 2.375, which
					// rounds up to 3 pages.
					String result = document.select("span.sresult").text();
					result = result.substring(26);
					result = result.substring(0, result.indexOf(" "));
					float f = Float.valueOf(result)/40;
					search_end = (int) Math.ceil(f);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			        boolean filter = prefs.getBoolean("mat_filter", false);
					// The set of status ids already shown is kept in this file between runs. If
					// the file is missing or cannot be read, an empty set is used, so every status
					// counts as new.
					File f1=new ExternalFileCache(mActivity,"Statuses").getFile("statusesid");
					ObjectInputStream ois;
					TreeSet<Integer> statusIds;
					try{
					if(f1.exists()){
						 ois =new ObjectInputStream(new FileInputStream(f1));
						 try{
							 statusIds = (TreeSet<Integer>)ois.readObject();
						 }finally{
							 ois.close();
						 }
					}else{
						statusIds = new TreeSet<Integer>();
					}
					}catch (Exception e) {
						Log.e(TAG, e.getLocalizedMessage(), e);
						statusIds = new TreeSet<Integer>();
					}
					Elements statuses = document.select("div[id~=news-id-*]");
					int countStatuses=statuses.size();
					for ( int i=0; i<countStatuses; i++){
						Element status=statuses.get(i);
						// The id is the number after the news-id- prefix of the first matching
						// div, which is the element itself. A non-numeric id throws, and the whole
						// page then counts as a failed download.
						int status_id = Integer.valueOf(status.select("div").first().id().replace("news-id-", ""));
						// When the filter preference is on, statuses that Utils.matFilter flags
						// are skipped, but their ids are not added to the seen set.
						if (filter && Utils.matFilter(status.text()))
							continue;
						
						String status_str=status.html();
						// One leading and one trailing break tag, six characters long, are trimmed
						// before the HTML is turned into plain text.
						if (status_str.startsWith("<br />")) status_str=status.html().replaceFirst("<br />", "");
						if (status_str.endsWith("<br />")) status_str=status_str.substring(0, status_str.length()-6);
						// The category comes from the result's table row, four ancestor levels up:
						// the category link's href with the site prefix, slashes and hyphens
						// removed, hyphens becoming underscores, so it can serve as a drawable
						// name.
						String category = status.parent().parent().parent().parent().select("td.category").select("a").attr("href").replace("http://statuses.su", "").replace("/", "").replace("-", "_");
						// getIdentifier returns 0 when no drawable has that name, so unknown
						// categories get a zero icon id.
						int resID = getResources().getIdentifier(category, "drawable", "ru.drarovio.statuses");
						// TreeSet.add returns true only for an id not yet in the set, which marks
						// the item as unseen the first time it appears.
						boolean notsee = statusIds.add(status_id);
						
						loaded.add(new StatusItem(resID, status_id,
								Html.fromHtml(status_str).toString(), null,category,notsee));
					}
					// A first page with nothing left after filtering is treated like a failure, so
					// it is retried. Otherwise the updated id set is written back.
					if (statusList.isEmpty() && loaded.isEmpty()){
						document = null;
					}else{
						try{
							ObjectOutputStream oos =new ObjectOutputStream(new FileOutputStream(f1));
							try{
								oos.writeObject(statusIds);
							}finally{
								oos.close();
							}
						}catch (Exception e) {
							Log.e(TAG, e.getLocalizedMessage(), e);
						}
					}
				}
			} catch (OutOfMemoryError e){
				Log.e(TAG,"Out of memory error :(",e);					
				document=null;
			} catch (Exception e) {
				Log.e(TAG,"Error in  doInBackground",e);
				document=null;
				} finally {
					// The connection manager is shut down on every path, so each task frees its
					// own client.
					httpClient.getConnectionManager().shutdown();
				}
			return document;
		}
		
		@Override
		protected void onPostExecute(Document result) {
			super.onPostExecute(result);
			
			progressBar.setIndeterminate(false);	
			// Items are appended before the result is checked, so a page that parsed but was then
			// discarded can still add its items.
			statusList.addAll(loaded);
			adapter.updateStatusAdapter(statusList);
			statusListView.invalidateViews();
			try {
				if (result == null) {
					if(no_search){
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
						listFrame.setVisibility(View.VISIBLE);
						progressFrame.setVisibility(View.GONE);
						errorFrame.setVisibility(View.GONE);
						Toast.makeText(mActivity,
								getString(R.string.toast_search_nores),
								Toast.LENGTH_SHORT).show();
						
					} else {
						// On failure another task starts until update reaches 0, and only then
						// does the error frame replace the list.
						if (update>0){
							update--;
							updateList();
						}
						else{
							listFrame.setVisibility(View.GONE);
							progressFrame.setVisibility(View.GONE);
							errorFrame.setVisibility(View.VISIBLE);
						}
					}
				} else {
					   
					// Если есть следующая страничка, подготавливаем для закачки
					Elements backLinks = result.select("div.navigation a[href]");
					// Reset before checking the navigation links, so a page without a forward link
					// stops the endless scroll.
					isNextResults = false;
					if (!backLinks.isEmpty()){
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
						for (Element wp:backLinks){
							// Only the navigation link whose image alt text matches this label
							// counts as the next page. It also keeps the progress bar visible
							// after it was hidden above.
							if (wp.select("img").attr("alt").equals("Вперед")){
								isNextResults = true;
								if (progressBar != null)
									progressBar.setVisibility(View.VISIBLE);
							}
						}
						// The bar shows pages loaded against the total: for 3 pages, loading page
						// 2 sets the maximum to 3 and the progress to 2.
						if (progressBar != null)
							progressBar.setMax(search_end);
						if (progressBar != null)
							progressBar.setProgress(search_start);
					}
					else{
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
					Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
					animation1.setDuration(400);
					Animation animation2 = new AlphaAnimation(1.0f, 0.0f);
					animation2.setDuration(200);
					
					// The fade runs only on the first reveal, when the list was still hidden
					// behind the loader; later pages update in place.
					if (listFrame.getVisibility() == View.GONE){
						listFrame.startAnimation(animation1);
						progressFrame.startAnimation(animation2);
					}
					listFrame.setVisibility(View.VISIBLE);
					progressFrame.setVisibility(View.GONE);
					errorFrame.setVisibility(View.GONE);
					svipe = false;
				}
			} catch (Exception e) {	
				Log.e(TAG,e.getLocalizedMessage(),e);		
			}
		}
	}

}
