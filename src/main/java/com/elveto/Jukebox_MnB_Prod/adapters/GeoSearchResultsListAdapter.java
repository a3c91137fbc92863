/*
 * Lists geo search results. Each row shows a name, a formatted distance and a one-line address,
 * and at most one row is selected. getCount, getItem and getItemId treat a null entry list as
 * empty, returning 0, null and -1. setIndexSelected toggles: picking the selected index again
 * clears it. getView checks a row's radio button only when that row is the selected index.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.managers.GeoSearchManager.GeoSearchResultEntry;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

public class GeoSearchResultsListAdapter extends BaseAdapter {
	private ArrayList<GeoSearchResultEntry> entries = null;
	private Context context = null;
	/**
	 * -1 means no row is selected.
	 */
	private int indexSelected = -1;
	
	public GeoSearchResultsListAdapter(ArrayList<GeoSearchResultEntry> entries, Context context) {
		this.entries = entries;
		this.context = context;
	}

	@Override
	public int getCount() {
		return entries != null ? entries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return entries != null && position < entries.size() ? entries.get( position ) : null;
	}

	@Override
	public long getItemId(int position) {
		// Reports the entry's relatedEntityId as the row id, or -1 when the position has no entry.
		return entries != null && position < entries.size() ? entries.get( position ).relatedEntityId : -1;
	}
	
	protected int getTitleColor() {
		return context.getResources().getColor( R.color.title_color);
    }
    
    protected int getSubtitleColor() {
    	return context.getResources().getColor( R.color.subtitle_color);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(null == convertView) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.v3_geosearch_result_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.checkBox = (RadioButton) convertView.findViewById(R.id.checkBoxLine);
            // The radio button is hidden when the row is inflated. getView only updates its
            // checked state.
            holder.checkBox.setVisibility(View.GONE);
            holder.churchName = (TextView) convertView.findViewById(R.id.churchName);
            holder.churchAddress = (TextView) convertView.findViewById(R.id.churchAddress);
            holder.churchDistance = (TextView) convertView.findViewById(R.id.churchDistance);
            convertView.setTag(holder);
		}
		
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		final GeoSearchResultEntry item = (GeoSearchResultEntry) getItem( position );
		
		// When no entry exists for the position, a recycled row keeps its earlier text.
		if(null != item) {
			holder.churchName.setText(item.name);
			// The geo_search_result resource is used as a format string, with the entry's distance
			// filled in.
			holder.churchDistance.setText(String.format( context.getString( R.string.geo_search_result), item.distance ));
	        // Joins the five address fields with single spaces into one line.
	        holder.churchAddress.setText(item.address1 + " " + item.address2 + " " + 
	        		item.city + " " + item.state + " " + item.country);
	        holder.checkBox.setChecked(position == indexSelected);
		}
		
		return convertView;
	}
	
	/**
	 * Toggles the selection. With 2 selected, calling with 2 clears it to -1, and calling with 5
	 * selects 5. Rows update only on their next getView.
	 */
	public void setIndexSelected(int indexSelected) {
		if(this.indexSelected == indexSelected) {
			this.indexSelected = -1;
		} else {
			this.indexSelected = indexSelected;
		}
	}
	
	public int getIndexSelected() {
		return indexSelected;
	}
	
	public static class ViewHolder extends InventoryItemsBaseAdapter.BaseViewHolder {
		public RadioButton checkBox;

		public TextView churchName;

		public TextView churchAddress;

        public TextView churchDistance;
    }
}
