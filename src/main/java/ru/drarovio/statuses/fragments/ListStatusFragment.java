/*
 * Shows one section's statuses as a paged list scraped from a web page, with per-item favourite,
 * copy and share actions. setContent swaps in a fresh list and adapter and calls updateList, which
 * starts a DownloadContent task. Its doInBackground fetches one page of the section URL with
 * Jsoup, turns each news block into a StatusItem and flags ids not seen before, using an id set
 * kept in the external cache. onPostExecute appends those items, reads the page count from the
 * navigation links and switches between the progress, error and list frames. Failed loads retry
 * while the update budget lasts, scrolling to the end asks for the next page, and next/prev move
 * to neighbouring sections.
 */
package ru.drarovio.statuses.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.support.v7.app.ActionBarActivity;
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
import android.view.animation.AnimationUtils;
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

import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.drarovio.statuses.MainActivity;
import ru.drarovio.statuses.Pregerences;
import ru.drarovio.statuses.R;
import ru.drarovio.statuses.activity.AddStatusActivity;
import ru.drarovio.statuses.activity.ShareAllStatusesActivity;
import ru.drarovio.statuses.adapters.StatusArrayAdapter;
import ru.drarovio.statuses.dialogs.AboutDialogFragment;
import ru.drarovio.statuses.utils.DBHelper;
import ru.drarovio.statuses.utils.EndlessScrollListener;
import ru.drarovio.statuses.utils.SocialShare;
import ru.drarovio.statuses.utils.StatusItem;
import ru.drarovio.statuses.utils.Utils;
import ru.drarovio.utilslibrary.file.ExternalFileCache;
import ru.drarovio.utilslibrary.gesture.PageNavigator;

public class ListStatusFragment extends Fragment implements AdapterView.OnItemClickListener,
		PageNavigator {

	static final String TAG = "StatusListFragment";

	/**
	 * Current section. Its url, icon and icon_id drive downloading, item icons, bookmarking and
	 * the add-status extra, and its id drives next/prev.
	 */
	public StatusItem sectionItem;
	
	/**
	 * Page that the next download fetches. It starts at the page passed to setContent, and the
	 * scroll listener raises it by one while it is below pages.
	 */
	public int page = 1;
	/**
	 * Page count read from the navigation links in onPostExecute. setContent sets it equal to
	 * page, so load-more stays blocked until the first page has been parsed.
	 */
	public int pages = 1;
	/**
	 * Retry budget for failed loads. Each null result in onPostExecute uses one and restarts the
	 * download, so from 15 there are up to 16 attempts before the error frame shows. The retry
	 * button and the load-more listener refill it.
	 */
	public int update = 15;
	
	private DownloadContent downloadContent;
	private JazzyListView statusListView;
	private View mRootView;
	private ActionBarActivity mActivity;

	private List<StatusItem> statusList;
	private StatusArrayAdapter adapter;

	private RelativeLayout progressFrame;
	private RelativeLayout errorFrame;
	private LinearLayout listFrame;
	private ProgressBar progressBar;

	/**
	 * Set from the theme preference in initCtrls. It picks the list background colour and the dark
	 * or light item layout.
	 */
	private Boolean dark = false;
	/**
	 * When true, the next item tap is swallowed instead of showing the long-tap hint.
	 */
	private Boolean svipe = false;

	/**
	 * Text of the section last loaded. setContent does nothing when the incoming item's text
	 * matches it.
	 */
	public String category = null;

	/**
	 * Item ids for the context menu. onContextItemSelected switches on them, so each must stay
	 * distinct.
	 */
	private final int CONTEXT_MENU_FAVORITE = 100;
	private final int CONTEXT_MENU_COPY_AS_TEXT = 101;
	private final int CONTEXT_MENU_SHARE = 102;
	private final int CONTEXT_MENU_SHARE_CLASSMATES = 103;
	private final int CONTEXT_MENU_SHARE_VKONTAKTE = 104;
	private final int CONTEXT_MENU_SHARE_MOIMIR = 105;
	private final int CONTEXT_MENU_SHARE_FACEBOOK = 106;
	private final int CONTEXT_MENU_SHARE_EDIT = 107;
	private final int CONTEXT_MENU_MAKE_POST = 108;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = (ActionBarActivity) getActivity();
		mRootView = inflater.inflate(R.layout.fragment_list_statuses, null);
		initCtrls();
		return mRootView;
	}

	/**
	 * Reads theme and transition preferences and wires up the views. It must run before setContent
	 * or a download, because both use the frames, list view and progress bar it looks up.
	 */
	void initCtrls() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		// The theme is dark when the stored theme name contains the dark-theme word. The default
		// value is the light-theme name.
		dark = prefs.getString("app_theme", "Светлая").contains("Темная");

		progressFrame = (RelativeLayout) mRootView.findViewById(R.id.progressFrame);
		errorFrame = (RelativeLayout) mRootView.findViewById(R.id.errorFrame);
		listFrame = (LinearLayout) mRootView.findViewById(R.id.listFrame);
		
		progressFrame.setOnTouchListener(nolistener);
		errorFrame.setOnTouchListener(nolistener);
		
		Button retryButton = (Button) mRootView.findViewById(R.id.retryButton);
		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				update = 15;
				updateList();
			}
		});

		statusListView = (JazzyListView) mRootView.findViewById(R.id.statusList);
		statusListView.setOnItemClickListener(this);
		
		String[] effects_values = getResources().getStringArray(R.array.effects);

		// Maps each effect name to its position in the effects array, so a stored name selects a
		// transition index. For example, the third entry maps to 2.
		HashMap<String, Integer> effects = new HashMap<String, Integer>();
		int index = 0;
		for (String effect : effects_values) {
			effects.put(effect, index++);
		}

		String effect = prefs.getString("status_effects", "Standard");
		statusListView.setTransitionEffect(effects.get(effect));
		statusListView.setDrawSelectorOnTop(true);

		if (dark) {
			statusListView.setBackgroundColor(Color.BLACK);

		} else {
			statusListView.setBackgroundColor(Color.WHITE);
		}
		
		// Long-pressing a row opens the menu built in onCreateContextMenu. The tap hint in
		// onItemClick points users to it.
		registerForContextMenu(statusListView);

		progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
	}
	
	// Consumes all touches so the overlay frames block the views beneath them
	View.OnTouchListener nolistener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
	
	/**
	 * Loads a section, starting at page bpage. It cancels any running download so its items are
	 * not appended to the new list. It then installs a new empty list and adapter, because the old
	 * ones still hold the previous section's rows. It sets category before updateList so that
	 * repeated calls for the same section are ignored.
	 */
	public void setContent(StatusItem item, int bpage) {
		if (item.text != category) {
			if (downloadContent != null)
				downloadContent.cancel(true);

			sectionItem = item;
			page = bpage;
			pages = bpage;

			// The loader image shows the section icon while the full-screen progress frame is up.
			ImageView imv = (ImageView) mRootView.findViewById(R.id.loaderImage);
			imv.setImageResource(sectionItem.icon_id);
			
			List<StatusItem> tmpList = statusList;
			statusList = new ArrayList<StatusItem>();
			
			// The last argument 1 is passed through to StatusArrayAdapter unchanged, and only the
			// row layout depends on the theme.
			if (dark) {
				adapter = new StatusArrayAdapter(mActivity,
						R.layout.list_statuses_item_b, statusList,
						1);
			} else {
				adapter = new StatusArrayAdapter(mActivity,
						R.layout.list_statuses_item_w, statusList,
						1);
			}
			adapter.notifyDataSetChanged();
			statusListView.setAdapter(adapter);
			statusListView.invalidateViews();
			
			try {
				if(tmpList != null){
					for(StatusItem citem : tmpList) {
						citem = null;
					}
					tmpList.clear();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			
			System.gc();
			category = sectionItem.text;
			updateList();
		}
	}

	/**
	 * Short taps do not act on a status: actions live in the context menu. A pending svipe flag
	 * consumes one tap silently.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		if (svipe) {
			svipe = false;
		} else {
			Toast.makeText(mActivity, getString(R.string.toast_long_tap),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts a new task each time, because an AsyncTask instance can run only once. The field
	 * keeps the latest task so setContent can cancel it.
	 */
	public void updateList() {
		downloadContent = new DownloadContent();
		downloadContent.execute(page);
	}

	/**
	 * Downloads and parses one page. The page number is the only parameter, and the Document
	 * result signals success, with null meaning failure.
	 */
	class DownloadContent extends AsyncTask<Integer, Document, Document> {

		static final String TAG = "DownloadContent";
		// The page's statuses; the list on screen takes them on the UI thread, in onPostExecute.
		private final List<StatusItem> loaded = new ArrayList<StatusItem>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With nothing shown yet, the whole list is replaced by the progress frame. Otherwise
			// the list stays visible and only the bar spins.
			if (statusList.isEmpty()) {
				listFrame.setVisibility(View.GONE);
				errorFrame.setVisibility(View.GONE);
				progressFrame.setVisibility(View.VISIBLE);
			} else {
				progressBar.setIndeterminate(true);
			}
		}

		@Override
		protected Document doInBackground(Integer... params) {
			Document document = null;
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				httpClient.getParams().setBooleanParameter(
						"http.protocol.handle-redirects", true);
				// Builds the page URL by appending the page path. For example, page 3 adds
				// "page/3/" to the section url.
				Connection connection = Jsoup.connect(sectionItem.url	+ String.format("page/%d/", params[0]));
				connection.userAgent("Mozilla/5.0 (Linux; U; Android "
						+ android.os.Build.VERSION.RELEASE
						+ "; ko-kr; LG-L160L Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
				document = connection.get();

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mActivity);
				boolean filter = prefs.getBoolean("mat_filter", false);
				
				TreeSet<Integer> statusIds;
				
				// The seen-id set is a serialized TreeSet in the cache file. If the file is
				// missing or unreadable, the set starts empty, so every status counts as new.
				File f = new ExternalFileCache(mActivity, "Statuses").getFile("statusesid");
				try {
					if (f.exists()) {
						ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
						try {
							statusIds = (TreeSet<Integer>) ois.readObject();
						} finally {
							ois.close();
						}
					} else {
						statusIds = new TreeSet<Integer>();
					}
				}catch (Exception e){
					Log.e(TAG, e.getLocalizedMessage(), e);
					statusIds = new TreeSet<Integer>();
				}

				// Selects divs whose id matches the news-id pattern. Each one becomes at most one
				// status.
				Elements statuses = document.select("div[id~=news-id-*]");
				int countStatuses = statuses.size();

				for (int index = 0; index < countStatuses; ++index) {
					// Stops early after a cancel. The items parsed so far stay in loaded.
					if (isCancelled()) {
						return document;
					}

					Element status = statuses.get(index);
					// The numeric id comes from the first div under the block's parent, with the
					// prefix stripped: "news-id-123" gives 123. A non-numeric id throws, and the
					// outer catch turns that into a null result and a retry.
					int status_id = Integer.valueOf(status.parent().select("div").first().id().replace("news-id-", ""));

					if (filter) {
						// When the filter preference is on, blocks for which Utils.matFilter
						// returns true are skipped entirely, and their ids are not recorded as
						// seen.
						boolean noscan = Utils.matFilter(status.text());
						if (!noscan) {
							String status_str = status.html();
							// Trims one leading and one trailing "<br />" (6 characters), so "<br
							// />Hi<br />" becomes "Hi" before the HTML is turned into plain text.
							if (status_str.startsWith("<br />")) {
								status_str = status_str.replaceFirst("<br />", "");
							}
							if (status_str.endsWith("<br />")) {
								status_str = status_str.substring(0, status_str
										.length() - 6);
							}
							// TreeSet.add returns true only for an id not in the set, so the
							// notsee flag is true the first time a status is ever loaded.
							boolean notsee = statusIds.add(status_id);
							loaded.add(new StatusItem(
									sectionItem.icon_id, status_id,
									Html.fromHtml(status_str).toString(), null,
									sectionItem.icon,notsee));
						}
					} else {
						String status_str = status.html();
						if (status_str.startsWith("<br />")) {
							status_str = status_str.replaceFirst("<br />", "");
						}
						if (status_str.endsWith("<br />")) {
							status_str = status_str.substring(0, status_str
									.length() - 6);
						}
						boolean notsee = statusIds.add(status_id);
						loaded.add(new StatusItem(
								sectionItem.icon_id, status_id,
								Html.fromHtml(status_str).toString(), null,
								sectionItem.icon,notsee));
					}
				}
				// A first page that yields nothing counts as a failure, and the null result
				// triggers a retry. Otherwise the updated seen-id set is saved back so later loads
				// know these ids.
				if(statusList.isEmpty() && loaded.isEmpty()) {
					document = null;
				}else {
					try {
						ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
						try {
							oos.writeObject(statusIds); 
						} finally {
							oos.close();
						}
					} catch (Exception e) {
						Log.e(TAG, e.getLocalizedMessage(), e);
					}
				}
				
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Out of memory error :(", e);
				document = null;
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				document = null;
			} catch (Exception e) {
				Log.e(TAG, "Error in  doInBackground", e);
				document = null;
			}
			return document;
		}

		@Override
		protected void onPostExecute(Document result) {
			super.onPostExecute(result);
			progressBar.setIndeterminate(false);

			// Items are appended even when the result is null, since the early-cancel and empty
			// cases may still have parsed some.
			statusList.addAll(loaded);
			adapter.updateStatusAdapter(statusList);
			statusListView.invalidateViews();
			// Installed again after every load. Reaching the end fetches the next page only while
			// page is below pages, and it refills the retry budget.
			statusListView.setOnScrollListener(new EndlessScrollListener() {
				public void onLoadMore(int page, int totalItemsCount) {
					if (ListStatusFragment.this.page < pages) {
						ListStatusFragment.this.page++;
						update = 15;
						updateList();
					}
				}
			});

			if (!isCancelled()) {
				try {
					if (result == null) {
						
						// Retries the same page until the budget reaches 0, then replaces the list
						// with the error frame and its retry button.
						if(update > 0) {
							 update--;
							 updateList();
						}else {
							listFrame.setVisibility(View.GONE);
							progressFrame.setVisibility(View.GONE);
							errorFrame.setVisibility(View.VISIBLE);
						}
					} else {
						Elements backLinks = result.select("div.navigation a[href]");
						if (!backLinks.isEmpty()) {
							if (progressBar != null) {
								progressBar.setVisibility(View.VISIBLE);
							}
							// Derives the page count from the navigation link texts. With back and
							// next links, as in [back, 1, 2, 3, 4, next], the second-to-last link
							// gives 4. With only a back link, as in [back, 1, 2, 3], the last
							// number plus one gives 4. Otherwise the second-to-last link is used,
							// so [2, 3, 4, next] gives 4.
							if (backLinks.first().text().equalsIgnoreCase("назад")
								&& backLinks.last().text().equalsIgnoreCase("далее")) {
								pages = Integer.valueOf(backLinks.get(backLinks.size() - 2).text());
							} else if (backLinks.first().text().equalsIgnoreCase("назад")) {
								pages = Integer.valueOf(backLinks.last().text()) + 1;
							} else {
								pages = Integer.valueOf(backLinks.get(backLinks.size() - 2).text());
							}
							// The bar shows progress through the pages, for example 2 of 4 when
							// the second page has loaded.
							progressBar.setMax(pages);
							progressBar.setProgress(page);
							
						} else if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}

						AlphaAnimation open = new AlphaAnimation(0.0f, 1.0f);
						open.setDuration(400);

                        AlphaAnimation close = new AlphaAnimation(1.0f, 0.0f);
                        close.setDuration(200);

						// Fades the list in only when it was hidden, that is after the full-screen
						// loader. Later pages just refresh it.
						if (listFrame.getVisibility() == View.GONE) {
							listFrame.startAnimation(open);
                            progressFrame.startAnimation(close);
						}
						listFrame.setVisibility(View.VISIBLE);
						progressFrame.setVisibility(View.GONE);
						errorFrame.setVisibility(View.GONE);
                        svipe = false;
					}
				} catch (Exception e) {
					Log.e(TAG, e.getLocalizedMessage(), e);
				}
			}
		}
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.statuses_menu, menu);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String user = prefs.getString("s_user", null);
        String pass = prefs.getString("s_pass", null);
        // The add-status item is shown only when both a stored user name and a stored password are
        // non-empty.
        if (user != null && user.length() > 0 && pass != null && pass.length() > 0) {
            menu.findItem(R.id.sitem_add_status).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = new Intent();

        switch (item.getItemId()) {
            case R.id.sitem_add_status:

                intent.setClass(mActivity, AddStatusActivity.class);
                intent.putExtra("category", sectionItem.icon);
                startActivity(intent);
                break;

            case R.id.sitem_bookmark:

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor edit = prefs.edit();
                // Stores section and page so the bookmark can reopen the same page. commit writes
                // synchronously before the toast.
                edit.putInt("bm_id", sectionItem.icon_id);
                edit.putString("bm_icon", sectionItem.icon);
                edit.putString("bm_url", sectionItem.url);
                edit.putInt("bm_page", page);
                edit.commit();
                Toast.makeText(mActivity, getString(R.string.toast_bookmarked), Toast.LENGTH_SHORT).show();
                break;

            case R.id.sitem_settings:
                intent.setClass(mActivity.getApplicationContext(), Pregerences.class);
                startActivity(intent);
                break;

            case R.id.sitem_about:
                FragmentManager fm = mActivity.getSupportFragmentManager();
                new AboutDialogFragment().show(fm, "AboutDialogFragment");
                break;
        }
        return true;
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		menu.add(0, CONTEXT_MENU_FAVORITE, 0, R.string.mi_favorite);
		menu.add(0, CONTEXT_MENU_COPY_AS_TEXT, 0, R.string.mi_copy_as_text);
		menu.add(0, CONTEXT_MENU_SHARE, 0, R.string.mi_share);
		// The optional network items depend on their own preference flags, which default to shown.
		// The other items are always added.
		if(prefs.getBoolean("show_classmates", true))
			menu.add(0, CONTEXT_MENU_SHARE_CLASSMATES, 0, R.string.mi_share_classmates);
		if(prefs.getBoolean("show_vkontakte", true))
			menu.add(0, CONTEXT_MENU_SHARE_VKONTAKTE, 0, R.string.mi_share_vkontakte);
		if(prefs.getBoolean("show_moimir", true))
			menu.add(0, CONTEXT_MENU_SHARE_MOIMIR, 0, R.string.mi_share_moimir);
		menu.add(0, CONTEXT_MENU_SHARE_FACEBOOK, 0, R.string.mi_share_facebook);


		 menu.add(0, CONTEXT_MENU_SHARE_EDIT, 0, R.string.mi_share_edit_set);
		 menu.add(0, CONTEXT_MENU_MAKE_POST, 0, R.string.mi_make_post);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// acmi.position is the long-pressed row and indexes statusList directly. Each case catches
		// index errors in case the list changed under it.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		
		switch (item.getItemId()) {
		case CONTEXT_MENU_FAVORITE:

			try {
				DBHelper dbhelper = new DBHelper(mActivity);
				SQLiteDatabase db = dbhelper.getWritableDatabase();

				String status_id = String.valueOf(statusList.get(acmi.position).id);
				String [] selectionArgs = {status_id};

				// Looks up the status in the favorites table first, so a status is inserted at
				// most once. A repeat gets the duplicate toast instead.
				Cursor c = db.query("favorites", null, "status_id = ?", selectionArgs, null, null, null);

				if (c.getCount() == 0) { 

					ContentValues cv = new ContentValues();
					cv.put("status_id", statusList.get(acmi.position).id);
					cv.put("icon", statusList.get(acmi.position).icon);
					cv.put("status", statusList.get(acmi.position).text);

					long rowID = db.insert("favorites", null, cv);
					Log.i(TAG, "Status in favorite rowID=" + rowID);
					Toast.makeText(mActivity, getString(R.string.toast_add_favorites),
							Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(mActivity, getString(R.string.toast_add_favorites_double),
							Toast.LENGTH_SHORT).show();
				}

				c.close();
				dbhelper.close(); 

			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}

			break;
		case CONTEXT_MENU_COPY_AS_TEXT:

			try {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(statusList.get(acmi.position).text);
				Toast.makeText(mActivity, getString(R.string.toast_in_clipboard),
						Toast.LENGTH_SHORT).show();
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}

			break;
		case CONTEXT_MENU_SHARE:
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, statusList.get(acmi.position).text);
				startActivity(Intent.createChooser(intent, getString(R.string.mi_share)));
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			break;
		case CONTEXT_MENU_SHARE_CLASSMATES:
			try {
				SocialShare.shareOdnoclassniki(mActivity, statusList.get(acmi.position).text);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			break;
		case CONTEXT_MENU_SHARE_VKONTAKTE:
			try {
				SocialShare.shareVKontakte(mActivity, statusList.get(acmi.position).text);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			break;
		case CONTEXT_MENU_SHARE_MOIMIR:
			try {
				SocialShare.shareMoyMir(mActivity, statusList.get(acmi.position).text);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			break;
		case CONTEXT_MENU_SHARE_FACEBOOK:
			try {
				SocialShare.shareFacebook(mActivity, statusList.get(acmi.position).text);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			break;
		case CONTEXT_MENU_SHARE_EDIT:
			try {
				Intent sintent = new Intent();
				sintent.putExtra("status",statusList.get(acmi.position).text);
				sintent.setClass(mActivity, ShareAllStatusesActivity.class);
				startActivity(sintent);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			break;
		case CONTEXT_MENU_MAKE_POST:
			try {
				PackageManager pm = mActivity.getPackageManager();
				// getApplicationInfo throws NameNotFoundException when the companion package is
				// absent, which leads to the install prompt. When it is present, the action intent
				// carries the status text.
				if(pm.getApplicationInfo("ru.drarovio.postcard",0).packageName.equals("ru.drarovio.postcard")){
					Intent mpintent = new Intent();
					mpintent.setAction("MAKE_POST_CARD");
					mpintent.putExtra("text", statusList.get(acmi.position).text);
					startActivity(mpintent);
				}
			}catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} catch (android.content.ActivityNotFoundException e){
				Log.v(TAG, "Нету Posta");
			} catch (PackageManager.NameNotFoundException e){
				showPostCardDialog();
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			break;
		default:
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void next() {

		try {
			if (sectionItem.id < 61) {

				Animation animation1 = AnimationUtils.loadAnimation(mActivity, R.anim.go_next_in);
				Animation animation2 = AnimationUtils.loadAnimation(mActivity, R.anim.go_next_out);
				progressFrame.startAnimation(animation1);
				listFrame.startAnimation(animation2);

				sectionItem = ((MainActivity) getActivity()).getItem(sectionItem.id + 1);
				setContent(sectionItem, 1);

			} else {
				Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.go_next_out);
				listFrame.startAnimation(animation);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void prev() {

		try {
			if (sectionItem.id > 0) {

				Animation animation1 = AnimationUtils.loadAnimation(mActivity, R.anim.go_prev_in);
				Animation animation2 = AnimationUtils.loadAnimation(mActivity, R.anim.go_prev_out);
				progressFrame.startAnimation(animation1);
				listFrame.startAnimation(animation2);

				sectionItem = ((MainActivity) getActivity()).getItem(sectionItem.id - 1);
				setContent(sectionItem, 1);

			} else {
				Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.go_prev_out);
				listFrame.startAnimation(animation);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Asks whether to install the companion package. Yes opens its store listing, and a missing
	 * store app is only logged.
	 */
	public void showPostCardDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.post_dlg_title);
		builder.setNegativeButton(R.string.post_dlg_no,null);
		builder.setPositiveButton(R.string.post_dlg_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{                        
					Uri uri = Uri.parse("market://details?id=ru.drarovio.postcard");
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(goToMarket);
				}catch (android.content.ActivityNotFoundException e){
					Log.e(TAG, e.getLocalizedMessage(), e);
				}
			}
		});
		builder.show();
	}

}
