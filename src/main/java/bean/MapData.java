/*
 * A list adapter over point-of-interest search results. Each row shows an item's title in one text
 * view and its snippet in the other. Rows are inflated once and then recycled, with their text
 * views cached in a ViewHolder stored as the view's tag.
 */
package bean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.example.ntmgy.R;

import java.util.ArrayList;

/**
 * 地图周边地点列表：名称和地址
 */
public class MapData extends BaseAdapter {

	private Context context;
	private ArrayList<PoiItem> pois;

	public MapData(Context context, ArrayList<PoiItem> pois) {
		this.context = context;
		this.pois = pois;
	}

	@Override
	public int getCount() {
		// A null list gives 0 rows, so the list shows nothing and getView is never called for any
		// position.
		return pois == null ? 0 : pois.size();
	}

	@Override
	public Object getItem(int position) {
		return pois.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// convertView is null only for a new row; recycled rows already carry their holder in the
		// tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_searchgv, parent, false);
			holder = new ViewHolder();
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PoiItem item = pois.get(position);
		holder.content.setText(item.getTitle());
		holder.address.setText(item.getSnippet());
		return convertView;
	}

	/**
	 * Caches one row's two text views so that recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView content;
		TextView address;
	}
}
