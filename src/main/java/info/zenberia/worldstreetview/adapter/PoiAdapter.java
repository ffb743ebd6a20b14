/*
 * Backs a list of POIs with one text row per item, showing the country in brackets followed by the
 * address. Rows are recycled through a holder stored as the view tag, so each row is inflated and
 * its label looked up only once.
 */
package info.zenberia.worldstreetview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.zenberia.worldstreetview.R;
import info.zenberia.worldstreetview.model.PoiItem;

import java.util.List;

public class PoiAdapter extends BaseAdapter {
	private List<PoiItem> items;
	private LayoutInflater inflater;
	private PoiViewHolder holder;

	public PoiAdapter(Context context, List<PoiItem> items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * A null list counts as empty, so the list never asks getView for a row, and getView needs no
	 * null check of its own.
	 */
	public int getCount() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	public Object getItem(int position) {
		if (items == null) {
			return null;
		}
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			holder = new PoiViewHolder();
			convertView = inflater.inflate(R.layout.item_poi, null);
			holder.label = (TextView)convertView.findViewById(R.id.poi_label);
			convertView.setTag(holder);
		}else{
			holder = (PoiViewHolder)convertView.getTag();
		}
		PoiItem poi = items.get(position);
		// For country "FR" and address "Paris" the row reads "[FR]Paris".
		holder.label.setText("["+poi.getCountry()+"]"+poi.getAddress());
		
		return convertView;
	}
	
	static class PoiViewHolder{
		private TextView label;
	}

}
