/*
 * Main screen: builds a navigation drawer from Constants.Features and switches among three
 * fragments declared in the layout: the category status list, the search results and the
 * favourites. show keeps exactly one of them visible. Picking a category, opening the bookmark or
 * a horizontal fling passes a StatusItem and a page to ListStatusFragment.setContent. A search
 * resets the search fragment's counters before querying. The fragment fields and the gesture
 * detector are assigned in onCreate, so every other method here relies on onCreate having run.
 */
package ru.drarovio.statuses;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.drarovio.statuses.adapters.StatusArrayAdapter;
import ru.drarovio.statuses.dialogs.InBrowserDialogFragment;
import ru.drarovio.statuses.fragments.ListFavoritesFragment;
import ru.drarovio.statuses.fragments.ListSearchFragment;
import ru.drarovio.statuses.fragments.ListStatusFragment;
import ru.drarovio.statuses.utils.StatusItem;
import ru.drarovio.utilslibrary.gesture.PageNavigator;

public class MainActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {
	static final String TAG = "MainActivity";

	/**
	 * Public so that the fling handler and the tests reach them; they are looked up from the
	 * layout in onCreate, not created here.
	 */
	public ListStatusFragment lsFragment;
	public ListSearchFragment lsrFragment;
	public ListFavoritesFragment lfFragment;

	/**
	 * Indexed by category id, because getItem(id) and onItemClick(position) both index straight
	 * into it, so it must stay in Features order.
	 */
	private final List<StatusItem> categories = new ArrayList<StatusItem>();
	private DrawerLayout drawer;
	private GestureDetector gestureDetector;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// setTheme only affects views inflated after it, so it runs before super.onCreate and
		// setContentView. A missing preference falls back to the light value and keeps the default
		// theme.
		if (prefs.getString("app_theme", "Светлая").contains("Темная")) {
			setTheme(R.style.AppBaseThemeDark);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// titles needs an entry for every slug; a title array shorter than Features throws
		// ArrayIndexOutOfBoundsException in the loop. Icon names swap "-" for "_", so
		// "sad-statuses" becomes "sad_statuses".
		String[] titles = getResources().getStringArray(R.array.widget_category_statuses);
		for (int i = 0; i < Constants.Features.length; i++) {
			String slug = Constants.Features[i];
			categories.add(new StatusItem(this, i, titles[i], "http://statuses.su/" + slug + "/", slug.replace("-", "_")));
		}
		drawer = (DrawerLayout) findViewById(R.id.drawer);
		ListView categoryList = (ListView) findViewById(R.id.categoryList);
		categoryList.setAdapter(new StatusArrayAdapter(this, R.layout.list_category_item, categories, 0));
		categoryList.setOnItemClickListener(this);

		FragmentManager fm = getSupportFragmentManager();
		lsFragment = (ListStatusFragment) fm.findFragmentById(R.id.lsFragment);
		lsrFragment = (ListSearchFragment) fm.findFragmentById(R.id.lsrFragment);
		lfFragment = (ListFavoritesFragment) fm.findFragmentById(R.id.lfFragment);

		// Captured once here; the fling handler always pages the status list fragment.
		final PageNavigator navigator = lsFragment;
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling counts only when it began within this gesture (e1 not null), the status
				// list is showing, the drawer is closed, the finger moved at least 100 px
				// sideways, and the motion was more horizontal than vertical. A swipe from x=300
				// to x=20 passes with dx 280 and a negative velocityX, so it calls next.
				if (e1 == null || !lsFragment.isVisible() || drawer.isDrawerOpen(GravityCompat.START)
						|| Math.abs(e2.getX() - e1.getX()) < 100 || Math.abs(velocityX) < Math.abs(velocityY)) {
					return false;
				}
				if (velocityX < 0) navigator.next(); else navigator.prev();
				return true;
			}
		});
		openBookmark();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event reaches the detector before normal dispatch, so flings are seen even when a
		// child list consumes the touch. The detector's result is ignored, so views still get
		// every event.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public StatusItem getItem(int id) {
		return categories.get(id);
	}

	/**
	 * Hiding all three fragments and then showing one makes the transaction valid whichever
	 * fragment was visible; the argument must be one of the three.
	 */
	private void show(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().hide(lsFragment).hide(lsrFragment).hide(lfFragment)
				.show(fragment).commit();
	}

	/** Opens the category and page that ListStatusFragment bookmarked, else the first category at page 1. */
	private void openBookmark() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The saved address is cut down to its slug by removing the base address and every slash,
		// then looked up in Features. With no bookmark the empty string gives -1, so the first
		// category opens at page 1 and bm_page is ignored. A saved sad-statuses address gives
		// index 2, and bm_page is used.
		int id = Arrays.asList(Constants.Features).indexOf(prefs.getString("bm_url", "").replace("http://statuses.su/", "").replace("/", ""));
		show(lsFragment);
		lsFragment.setContent(getItem(Math.max(id, 0)), id < 0 ? 1 : prefs.getInt("bm_page", 1));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		drawer.closeDrawer(GravityCompat.START);
		show(lsFragment);
		lsFragment.setContent(getItem(position), 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// the search screen's own menu has this item
		menu.findItem(R.id.main_favorites).setVisible(!lsrFragment.isVisible());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.main_categories:
				drawer.openDrawer(GravityCompat.START);
				return true;
			case R.id.main_search:
				final EditText searchText = new EditText(this);
				new AlertDialog.Builder(this).setTitle(R.string.menu_search).setView(searchText)
						.setPositiveButton(R.string.menu_search, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								show(lsrFragment);
								// Both counters restart at 1 so that a new query does not continue
								// the previous query's paging.
								lsrFragment.result_from = lsrFragment.search_start = 1;
								lsrFragment.searchContent(searchText.getText().toString().trim());
							}
						})
						.setNegativeButton(R.string.cancel, null).show();
				return true;
			case R.id.main_favorites:
				show(lfFragment);
				lfFragment.updateList();
				return true;
			case R.id.main_bookmark:
				openBookmark();
				return true;
			case R.id.main_browser:
				new InBrowserDialogFragment().show(getSupportFragmentManager(), "InBrowserDialogFragment");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
