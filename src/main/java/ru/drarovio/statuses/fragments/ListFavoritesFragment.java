/*
 * Shows the user's saved favorite statuses in an animated list and offers a long-press menu to
 * copy, share, pass on or delete each one. initCtrls reads the theme and list-effect preferences,
 * wires up the list, registers the context menu and then calls updateList. updateList runs
 * GetDBContent, which reloads the favorites table off the UI thread and then binds an adapter with
 * the theme's row layout. statusList is shared state: the background task rebuilds it, and every
 * context-menu handler indexes it by the pressed row's position, so those handlers rely on it
 * matching the adapter's rows. While loading, a progress frame replaces the list and consumes all
 * touches.
 */
package ru.drarovio.statuses.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.twotoasters.jazzylistview.JazzyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.drarovio.statuses.Pregerences;
import ru.drarovio.statuses.R;
import ru.drarovio.statuses.activity.ShareAllStatusesActivity;
import ru.drarovio.statuses.adapters.StatusArrayAdapter;
import ru.drarovio.statuses.dialogs.AboutDialogFragment;
import ru.drarovio.statuses.utils.DBHelper;
import ru.drarovio.statuses.utils.SocialShare;
import ru.drarovio.statuses.utils.StatusItem;

/**
 * Статусы
 * 
 */
public class ListFavoritesFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	static final String TAG = "ListFavoritesFragment";

	private ActionBarActivity mActivity;
	private View mRootView;
	/**
	 * Rebuilt by GetDBContent on each load and indexed by row position in onContextItemSelected;
	 * deletions also remove entries from it so positions keep matching the displayed rows.
	 */
	private List<StatusItem> statusList;
	private RelativeLayout progressFrame;
	private LinearLayout listFrame;

	// константы для конекстного меню
	private final int CONTEXT_MENU_FAVORITE_DELETE = 100;
	/**
	 * Item ids for the context menu. onContextItemSelected dispatches on them, so each must stay
	 * distinct; any id not matched there falls through to the superclass.
	 */
	private final int CONTEXT_MENU_COPY_AS_TEXT = 101;
	private final int CONTEXT_MENU_SHARE = 102;
	private final int CONTEXT_MENU_SHARE_CLASSMATES = 103;
	private final int CONTEXT_MENU_SHARE_VKONTAKTE = 104;
	private final int CONTEXT_MENU_SHARE_MOIMIR = 105;
	private final int CONTEXT_MENU_SHARE_FACEBOOK = 106;
	private final int CONTEXT_MENU_SHARE_EDIT = 107;
	private final int CONTEXT_MENU_MAKE_POST = 108;

	/**
	 * Set from the app_theme preference in initCtrls and read in onPostExecute to pick the dark or
	 * light row layout.
	 */
	private Boolean dark = false;
	/**
	 * Returning true consumes every touch, so while progressFrame is visible, taps never reach the
	 * list beneath it.
	 */
	View.OnTouchListener nolistener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu is never invoked, so the settings
		// and about items would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mActivity = (ActionBarActivity) getActivity();
		mRootView = inflater.inflate(R.layout.fragment_list_favorites, null);
		// initCtrls looks views up in mRootView and reads preferences through mActivity, so both
		// must be assigned first.
		initCtrls();
		return mRootView;
	}

	void initCtrls() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mActivity);

		String theme = prefs.getString("app_theme", "Светлая");
		// A substring test rather than equals, so any stored theme value containing the dark word
		// selects dark rows; the default value falls to the light branch.
		if (theme.contains("Темная")) {
			dark = true;
		} else {
			dark = false;
		}

		progressFrame = (RelativeLayout) mRootView
				.findViewById(R.id.progressFrame);
		listFrame = (LinearLayout) mRootView.findViewById(R.id.listFrame);

		progressFrame.setOnTouchListener(nolistener);
		ImageView loader = (ImageView) mRootView.findViewById(R.id.loaderImage);
		loader.setImageResource(R.drawable.my);

		JazzyListView statusListView = (JazzyListView) mRootView
				.findViewById(R.id.favoritesList);

		statusListView.setOnItemClickListener(this);
		// Maps each effect name to its array position, for example entries A, B, C give B → 1, and
		// that index is passed to setTransitionEffect. The stored status_effects name must match
		// an array entry, because the looked-up Integer is unboxed to an int.
		String effects[] = getResources().getStringArray(R.array.effects);
		HashMap<String, Integer> effectMap = new HashMap<String, Integer>();
		int index = 0;
		for (String effect : effects) {
			effectMap.put(effect, index++);
		}
		String effect = prefs.getString("status_effects", "SlideIn");
		statusListView.setTransitionEffect(effectMap.get(effect));
		statusListView.setDrawSelectorOnTop(true);

		// Long-pressing a row now calls onCreateContextMenu and then onContextItemSelected.
		registerForContextMenu(statusListView);

		// Starts the first asynchronous load; the list stays hidden behind the progress frame
		// until onPostExecute runs.
		updateList();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.favorites_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = new Intent();
		switch (item.getItemId()) {
		case R.id.item_settings:
			// Запускаем активити, где будут настройки
			intent.setClass(mActivity.getApplicationContext(), Pregerences.class);
			startActivity(intent);
			break;

		case R.id.item_about:
			FragmentManager fm = mActivity.getSupportFragmentManager();
			AboutDialogFragment aboutDialog = new AboutDialogFragment();
			aboutDialog.show(fm, "AboutDialogFragment");
			break;
		}
		// Returns true for every item id, including ones this switch does not handle, so the
		// selection counts as consumed here.
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		// создаем меню
		menu.add(0, CONTEXT_MENU_COPY_AS_TEXT, 0, R.string.mi_copy_as_text);
		menu.add(0, CONTEXT_MENU_SHARE, 0, R.string.mi_share);
		// The three entries that follow depend on boolean preferences that default to true; all
		// other entries are always added. Every item uses order 0, so the menu shows them in
		// insertion order.
		if (prefs.getBoolean("show_classmates", true)) {
			menu.add(0, CONTEXT_MENU_SHARE_CLASSMATES, 0,
					R.string.mi_share_classmates);
		}
		if (prefs.getBoolean("show_vkontakte", true)) {
			menu.add(0, CONTEXT_MENU_SHARE_VKONTAKTE, 0,
					R.string.mi_share_vkontakte);
		}
		if (prefs.getBoolean("show_moimir", true)) {
			menu.add(0, CONTEXT_MENU_SHARE_MOIMIR, 0, R.string.mi_share_moimir);
		}
		menu.add(0, CONTEXT_MENU_SHARE_FACEBOOK, 0, R.string.mi_share_facebook);

		menu.add(0, CONTEXT_MENU_SHARE_EDIT, 0, R.string.mi_share_edit_set);
		menu.add(0, CONTEXT_MENU_MAKE_POST, 0, R.string.mi_make_post);

		menu.add(0, CONTEXT_MENU_FAVORITE_DELETE, 0, R.string.mi_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean result = true;
		// position is the long-pressed row's index in the adapter, and each case uses it to index
		// statusList.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case CONTEXT_MENU_FAVORITE_DELETE:
			try {
				DBHelper dbhelper = new DBHelper(mActivity);
				SQLiteDatabase db = dbhelper.getWritableDatabase();
				// Deletes every favorites row whose status_id equals the pressed item's id. The
				// in-memory list is changed only when at least one row was deleted.
				int delCount = db.delete("favorites", "status_id = "
						+ statusList.get(acmi.position).id, null);
				dbhelper.close();
				Log.i(TAG, "Deleted records "+delCount);
				if (delCount > 0) {
					// An int argument selects List.remove(int), so the entry at that position is
					// removed, not an object that equals the number.
					statusList.remove(acmi.position);
					ListView statusListView = (ListView) mRootView
							.findViewById(R.id.favoritesList);
					// Forces the visible rows to redraw so the removed entry disappears without
					// reloading from the database.
					statusListView.invalidateViews();
					Toast.makeText(mActivity, getString(R.string.toast_del_favorites),
							Toast.LENGTH_SHORT).show();
				}
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			break;
		case CONTEXT_MENU_COPY_AS_TEXT:
			try {
				ClipboardManager clipboard = (ClipboardManager) mActivity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// Uses the text-only android.text.ClipboardManager API, which matches the imported
				// class.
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
				// A plain-text ACTION_SEND wrapped in a chooser, so the user picks the receiving
				// app each time.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
						statusList.get(acmi.position).text);
				startActivity(Intent.createChooser(intent,
						getString(R.string.mi_share)));
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			break;
		case CONTEXT_MENU_SHARE_CLASSMATES:
			try {
				SocialShare.shareOdnoclassniki(mActivity, statusList
						.get(acmi.position).text);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			break;
		case CONTEXT_MENU_SHARE_VKONTAKTE:
			try {
				SocialShare.shareVKontakte(mActivity, statusList.get(
						acmi.position).text);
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
				// ShareAllStatusesActivity receives the status text in the "status" extra.
				sintent.putExtra("status", statusList.get(acmi.position).text);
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
				// getApplicationInfo throws NameNotFoundException when the named package is not
				// installed, which leads to showPostCardDialog. If the package is installed but
				// nothing handles the MAKE_POST_CARD action, ActivityNotFoundException is only
				// logged.
				ApplicationInfo ai = mActivity.getPackageManager()
						.getApplicationInfo("ru.drarovio.postcard", 0);
				String package_name = ai.packageName;
				if (package_name.equals("ru.drarovio.postcard")) {
					Intent mpintent = new Intent();
					mpintent.setAction("MAKE_POST_CARD");
					mpintent.putExtra("text", statusList.get(acmi.position).text);
					startActivity(mpintent);
				}
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} catch (ActivityNotFoundException e) {
				Log.v(TAG, "Нету Posta");
			} catch (PackageManager.NameNotFoundException e) {
				showPostCardDialog();
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			break;
		default:
			// Ids this fragment did not add are left to the default handling, and its result is
			// returned.
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View v,
			final int position, final long id) {
		// A plain tap only shows the toast_long_tap message; all actions are in the long-press
		// menu.
		Toast.makeText(mActivity.getApplicationContext(),
				getString(R.string.toast_long_tap), Toast.LENGTH_SHORT).show();
	}

	public void updateList() {
		// Each call creates a new task, because an AsyncTask instance can be executed only once.
		new GetDBContent(mActivity).execute();
	}

	/**
	 * A non-static inner class, so it reads and writes the fragment's statusList, views and dark
	 * flag directly.
	 */
	class GetDBContent extends AsyncTask<Void, Void, Void> {
		static final String TAG = "GetDBContent";
		private final Context context;

		/**
		 * Runs on the UI thread before the background work starts, swapping the list for the
		 * progress frame.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			listFrame.setVisibility(View.GONE);
			progressFrame.setVisibility(View.VISIBLE);
		}

		public GetDBContent(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// A fresh list is assigned before the query. If an exception stops the loop early,
				// onPostExecute still binds whatever rows were added, possibly none.
				statusList = new ArrayList<StatusItem>();
				// Достаем из базы данных статусы
				DBHelper dbhelper = new DBHelper(context);
				SQLiteDatabase db = dbhelper.getWritableDatabase();

				// Sorted by the number column in descending order, so the highest number is shown
				// first.
				Cursor c = db.query("favorites", null, null, null, null, null,
						"number DESC");

				// moveToFirst returns false for an empty table, leaving statusList empty and
				// skipping the column lookups.
				if (c.moveToFirst()) {
					int statusIdIndex = c.getColumnIndex("status_id");
					int icon = c.getColumnIndex("icon");
					int status = c.getColumnIndex("status");
					do {
						// Turns the stored icon name into a drawable resource id in the app's
						// package; getIdentifier returns 0 when no drawable has that name.
						int resID = getResources().getIdentifier(
								c.getString(icon), "drawable",
								"ru.drarovio.statuses");
						statusList.add(new StatusItem(resID, c
								.getInt(statusIdIndex), c.getString(status),
								null, c.getString(icon)));
					} while (c.moveToNext());
				}
				c.close();
				dbhelper.close();

			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground, so touching views here is allowed.
		 */
		protected void onPostExecute(Void noresult) {
			super.onPostExecute(noresult);
			try {
				ListView statusListView = (ListView) mRootView
						.findViewById(R.id.favoritesList);
				StatusArrayAdapter adapter;
				// The dark flag chooses between the _b and _w row layouts; both adapters wrap the
				// same statusList.
				if (dark) {
					adapter = new StatusArrayAdapter(mActivity,
							R.layout.list_statuses_item_b, statusList, 1);
				} else {
					adapter = new StatusArrayAdapter(mActivity,
							R.layout.list_statuses_item_w, statusList, 1);
				}
				adapter.notifyDataSetChanged();
				statusListView.setAdapter(adapter);
				statusListView.invalidateViews();

				// The list fades in over 400 ms while the progress frame fades out over 200 ms.
				// The visibilities are set right after the animations start, because an animation
				// changes only how a view is drawn, not its visibility.
				Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
				animation1.setDuration(400);

				Animation animation2 = new AlphaAnimation(1.0f, 0.0f);
				animation2.setDuration(200);

				listFrame.startAnimation(animation1);
				progressFrame.startAnimation(animation2);
				listFrame.setVisibility(View.VISIBLE);
				progressFrame.setVisibility(View.GONE);

			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		}

	}
	
	public void showPostCardDialog() {
		// Asks whether to get the missing package. The negative button has no listener and only
		// dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.post_dlg_title);
		builder.setNegativeButton(R.string.post_dlg_no, null);
		builder.setPositiveButton(R.string.post_dlg_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// A market: URI is opened by an installed store app. If no app can
							// handle it, ActivityNotFoundException is caught and logged.
							Uri uri = Uri
									.parse("market://details?id=ru.drarovio.postcard");
							Intent goToMarket = new Intent(Intent.ACTION_VIEW,
									uri);
							startActivity(goToMarket);

						} catch (ActivityNotFoundException e) {
							Log.e(TAG, e.getLocalizedMessage(), e);
						}
					}
				});
		builder.show();
	}

}
