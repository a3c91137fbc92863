/*
 * Shows a menu of ItemBean rows, each with an icon and a title, and highlights the row whose
 * position equals the current selection. The list is kept by reference, and getItemId and getView
 * cast each element to ItemBean without checking, so the list must hold only ItemBean objects when
 * those are called. Text colour and the selected position come from the constructors or
 * setCurrentSelection and are read again on each getView.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.ItemBean;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeScreenMenuListViewAdapter extends BaseAdapter
{

	protected Context context;
	protected ArrayList<Object> itemList;
	protected LayoutInflater inflater;
	/**
	 * -1 means no adapter-wide text colour; the same sentinel marks an item without its own colour
	 * and the absence of a selected row.
	 */
	protected int colorText = -1;
	protected int mCurrentSelection = -1;
	protected HashMap<Integer, Integer> subtitles = null;

	public HomeScreenMenuListViewAdapter(Context context, ArrayList<Object> itemList)
	{
		this.context = context;
		this.itemList = itemList;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public HomeScreenMenuListViewAdapter(Context context, ArrayList<Object> itemList, int textColor, int currentSelection)
	{
		this(context, itemList);
		colorText = textColor;
		mCurrentSelection = currentSelection;
	}

	public HomeScreenMenuListViewAdapter(Context context, ArrayList<Object> itemList, int textColor, int currentSelection, HashMap<Integer, Integer> subtitles)
	{
		this(context, itemList);
		colorText = textColor;
		mCurrentSelection = currentSelection;
		this.subtitles = subtitles;
	}

	public void setCurrentSelection(int currentSelection)
	{
		mCurrentSelection = currentSelection;
	}

	@Override
	public int getCount()
	{
		return itemList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		ItemBean item = (ItemBean) itemList.get(position);
		return item.getID();
	}

	/**
	 * Linear scan that returns the first ItemBean with that id and skips elements of other types;
	 * returns null when none matches.
	 */
	public Object getItemById(long id)
	{
		for (Object o : itemList)
		{
			if (((o instanceof ItemBean) && (((ItemBean) o).getID() == id)))
			{
				return o;
			}
		}

		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		View view = convertView;

		if (view == null)
		{
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.v3_menulistview_item, parent, false);
			holder.image = (ImageView) view.findViewById(R.id.rowIcon);
			holder.title = (TextView) view.findViewById(R.id.mediumText);
			view.setTag(holder);

		}

		holder = (ViewHolder) view.getTag();
		ItemBean item = (ItemBean) itemList.get(position);
		holder.image.setImageResource(item.getImage());
		holder.title.setText(item.getTitle());

		// Colour precedence is the item's own colour, then colorText, then the default resource
		// colour. With colorText -1 and item colour -1 the resource colour is used; with colorText
		// set and item colour -1, colorText stays.
		if (colorText != -1)
		{
			holder.title.setTextColor(colorText);
		}
		if (item.getColor() != -1)
		{
			holder.title.setTextColor(item.getColor());
		}
		else if (colorText == -1)
		{
			holder.title.setTextColor(context.getResources().getColor(R.color.activity_homepage_list_text_color_menu));
		}

		// Every bind either sets or clears the background, so a recycled view that was selected
		// before does not keep the highlight.
		if (position == mCurrentSelection)
		{
			view.setBackgroundResource(R.drawable.nav_row_selected);
		}
		else
		{
			GuiUtil.setBackground(view, null);
		}

		return view;
	}

	public static class ViewHolder
	{
		ImageView image;
		TextView title;
		TextView subtitle;
		public ImageView badge;
		public TextView textOnRightSide;
		public Object extData;
	}
}
