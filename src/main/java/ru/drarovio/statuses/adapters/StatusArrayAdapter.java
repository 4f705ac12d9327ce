/*
 * Supplies rows of status items to a list view and recycles row views through a view holder, so
 * each row's text and icon views are looked up once. The row layout id and type given to the
 * constructor decide which view ids are used and which background drawables are set. The theme
 * preference, read once at construction, picks the icon variants and text colour.
 * updateStatusAdapter swaps in a new list and asks the list to redraw.
 */
package ru.drarovio.statuses.adapters;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.drarovio.statuses.R;
import ru.drarovio.statuses.utils.StatusItem;

public class StatusArrayAdapter extends BaseAdapter {
  final static String TAG = "StatusArrayAdapter";
private final Context context;
  /**
   * Backing list, replaced whole by updateStatusAdapter; a position is used directly as an index
   * into it.
   */
  List<StatusItem> statuses;
  /**
   * 0 selects the listItemText/listItemImage ids; any other value selects the
   * listItemTextStatus/listItemImageIcon ids.
   */
  public final int type;
  private final int textViewResourceId;
  /**
   * Read once in the constructor, so a theme change only shows in a newly built adapter.
   */
  private Boolean dark = false;
  public StatusArrayAdapter(Context context, int textViewResourceId, List<StatusItem> objects, int type) {
    this.statuses = objects;
    this.context = context;
    this.type = type;
    this.textViewResourceId = textViewResourceId;
    dark= PreferenceManager.getDefaultSharedPreferences(context).getString("app_theme","Светлая").contains("Темная");
  }
  public void updateStatusAdapter(List<StatusItem> objects) {
	    this.statuses = objects;
	    notifyDataSetChanged();
	  }
  @Override
  public int getCount() {
    return statuses.size();
  }

  @Override
  public StatusItem getItem(int position) {
    return statuses.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so an id follows the row position, not the item, when the
    // list changes.
    return position;
  }
  /**
   * Holds the two child views found at inflate time; it is stored as the row's tag, so reused rows
   * skip findViewById.
   */
  private class ViewHolder {
      TextView tv_text;
      ImageView iv_icon;
  }
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Any exception or out-of-memory error while binding is logged and the row view is returned as
    // it stands, so one bad item does not stop the list from drawing.
    try {
      ViewHolder holder;
      if (convertView == null) {
          LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView =  inflater.inflate(textViewResourceId, null);
          holder=new ViewHolder();
          if (type == 0){
          	holder.tv_text = (TextView) convertView.findViewById(R.id.listItemText);
              holder.iv_icon = (ImageView) convertView.findViewById(R.id.listItemImage);
          }else{
          	holder.tv_text = (TextView) convertView.findViewById(R.id.listItemTextStatus);
              holder.iv_icon = (ImageView) convertView.findViewById(R.id.listItemImageIcon);
          }
          convertView.setTag(holder);
      } else {
          holder = (ViewHolder) convertView.getTag();
      }
      StatusItem status = getItem(position);
  	if(holder==null)return convertView;
      holder.tv_text.setText(status.text);
      // Only the two known row layouts get a background, and notsee picks which of the two
      // drawables is used.
      if(textViewResourceId==R.layout.list_statuses_item_w){
          if(status.notsee){
          	holder.tv_text.setBackgroundResource(R.drawable.body_w_n);
          }else{
          	holder.tv_text.setBackgroundResource(R.drawable.body_w_o);
          }
      }else if(textViewResourceId==R.layout.list_statuses_item_b){
          if(status.notsee){
          	holder.tv_text.setBackgroundResource(R.drawable.body_b_n);
          }else{
          	holder.tv_text.setBackgroundResource(R.drawable.body_b_o);
          }
      }
      // Items with an icon_id of 0 or less get neither an icon nor a text colour set here, so a
      // recycled row keeps those of its previous item.
      if (status.icon_id > 0) {
      	if(dark){
      		// some icons have a separate variant for the dark theme
      		switch(status.icon_id){
				case R.drawable.status_sleep:
					holder.iv_icon.setImageResource(R.drawable.status_sleep_i);
				break;
				case R.drawable.statuses_april_1:
					holder.iv_icon.setImageResource(R.drawable.statuses_april_1_i);
				break;
				default:
					holder.iv_icon.setImageResource(status.icon_id);
			}
      		holder.tv_text.setTextColor(Color.LTGRAY);
      	}else{
      		holder.iv_icon.setImageResource(status.icon_id);
      		holder.tv_text.setTextColor(Color.DKGRAY);
      	}
      }
    } catch (IndexOutOfBoundsException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }catch (Exception e) {
        Log.e(TAG, e.getLocalizedMessage(), e);
    }catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory error :(", e);
    }
    return convertView;
  }
}
