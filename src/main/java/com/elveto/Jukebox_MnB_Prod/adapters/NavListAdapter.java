/*
 * Navigation menu adapter that shows only entries whose state is not 0; these are kept in
 * filteredItemList, which is rebuilt from itemList on each notifyDataSetChanged. Every
 * position-based method reads the filtered list, and the highlighted row is chosen by matching a
 * stored nav item id by prefix rather than by position. itemList must hold only StateItemBean
 * objects. The static createViewHolderForView and bindView let other code build and fill a richer
 * row with a subtitle, a right-hand count and a new badge.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.ItemBean;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;

import java.util.ArrayList;

public class NavListAdapter extends HomeScreenMenuListViewAdapter
{

	/**
	 * Empty means no row is selected, except a row whose own nav id is empty, since every string
	 * starts with the empty string.
	 */
	private String mCurrentSelectionNavItemId = "";
	
	private LayoutInflater mInflater;
	/**
	 * Key from the last updateContents call; null until then.
	 */
	private String key;

	private ArrayList<Object> filteredItemList = new ArrayList<Object>();
	
	public NavListAdapter(Context context, ArrayList<Object> itemList, int textColor, int currentSelection)
	{
		super(context, itemList, textColor, currentSelection);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		buildItemList();
	}

	/**
	 * True when no key has been stored yet or the stored key differs; a null newKey against a
	 * stored key also counts as new.
	 */
	public boolean checkKeyIfNew(String newKey)
	{
		if (key == null || !key.equals(newKey))
		{
			return true;
		}
		return false;
	}

	private void buildItemList()
	{
		// Rebuilt from scratch, so rows whose state dropped to 0 disappear and rows whose state
		// came back reappear.
		filteredItemList.clear();

		// Items with state 0 are hidden from the list
		for (StateItemBean item : (ArrayList<StateItemBean>) (ArrayList) itemList)
		{
			// Negative states are kept, but getView shows no count for them.
			if (item.getState() != 0)
			{
				filteredItemList.add(item);
			}
		}
	}

	public void setCurrentSelection(int currentSelection)
	{
		// The position is taken in the filtered list; an out-of-range one clears the selection to
		// an empty id.
		StateItemBean item = (StateItemBean) getItem(currentSelection);
		if (item == null)
		{
			mCurrentSelectionNavItemId = "";
			return;

		}
		mCurrentSelectionNavItemId = item.getNavItemId();
	}

	public void setCurrentSelection(String navItemId)
	{

		mCurrentSelectionNavItemId = navItemId;
	}

	@Override
	public int getCount()
	{
		return filteredItemList.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Out-of-range positions yield null instead of throwing, which setCurrentSelection relies
		// on.
		if (position < 0 || position >= filteredItemList.size())
		{
			return null;
		}
		return filteredItemList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		if (position < 0 || position >= filteredItemList.size())
		{
			return 0;
		}
		ItemBean item = (ItemBean) filteredItemList.get(position);
		return item.getID();
	}

	@Override
	public Object getItemById(long id)
	{
		for (Object o : filteredItemList)
		{
			if (((o instanceof ItemBean) && (((ItemBean) o).getID() == id)))
			{
				return o;
			}
		}

		return null;
	}

	/**
	 * Returns the first filtered row whose nav id is a prefix of sNavId, or 0 when none is, which
	 * is the same value as a match on the first row.
	 */
	public int getItemPositionById(String sNavId)
	{
		int iPosition = 0;
		for (Object o : filteredItemList)
		{
			if (((o instanceof StateItemBean) && sNavId.startsWith(((StateItemBean) o).getNavItemId())))
			{
				return iPosition;
			}

			iPosition++;
		}

		return 0;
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
			holder.subtitle = (TextView) view.findViewById(R.id.rightText);
			view.setTag(holder);

		}

		holder = (ViewHolder) view.getTag();
		StateItemBean item = (StateItemBean) filteredItemList.get(position);
		holder.image.setImageResource(item.getImage());
		holder.title.setText(item.getTitle());

		if (colorText != -1)
		{
			holder.title.setTextColor(colorText);
			holder.subtitle.setTextColor(colorText);
		}
		if (item.getColor() != -1)
		{
			holder.title.setTextColor(item.getColor());
			holder.subtitle.setTextColor(item.getColor());
		}

		// Highlighting matches the selected nav id by prefix, as the locked rows do, not the row
		// position as the parent adapter does.
		if (mCurrentSelectionNavItemId.startsWith(item.getNavItemId()))
		{
			view.setBackgroundResource(R.drawable.nav_row_selected);
		}
		else
		{
			GuiUtil.setBackground(view, null);
		}

		// The state doubles as a counter shown on the right: state 3 shows 3, and a negative state
		// hides the text.
		int iState = item.getState();
		if (iState > 0)
		{
			holder.subtitle.setText(String.valueOf(iState));
			holder.subtitle.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.subtitle.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// The filter is rebuilt before the base notifies, so the list view reads the new count.
		buildItemList();
		super.notifyDataSetChanged();
	}

	public void updateContents(ArrayList<Object> updateItems, String newKey)
	{
		// Replaces the list reference rather than copying it, then rebuilds the filter through
		// notifyDataSetChanged.
		itemList = updateItems;
		key = newKey;
		notifyDataSetChanged();
	}

	/**
	 * Builds a holder for a richer row that also has subtitle, right-hand text and badge views,
	 * and stores it as the view's tag.
	 */
	public static HomeScreenMenuListViewAdapter.ViewHolder createViewHolderForView(View view)
	{
		HomeScreenMenuListViewAdapter.ViewHolder holder = new HomeScreenMenuListViewAdapter.ViewHolder();
		holder.image = (ImageView) view.findViewById(R.id.rowIcon);
		holder.title = (TextView) view.findViewById(R.id.mediumText);
		holder.subtitle = (TextView) view.findViewById(R.id.subtitleText);
		holder.textOnRightSide = (TextView) view.findViewById(R.id.rightText);
		holder.badge = (ImageView) view.findViewById(R.id.badgeIcon);
		view.setTag(holder);
		return holder;
	}

	/**
	 * Unlike getView, the selection is passed in as bSelected, and the subtitle and badge are
	 * filled as well.
	 */
	public static void bindView(HomeScreenMenuListViewAdapter.ViewHolder holder, View view, StateItemBean item, Context context, int colorText, LayoutInflater inflater, boolean bSelected)
	{
		holder.image.setImageResource(item.getImage());
		holder.title.setText(item.getTitle());

		if (colorText != -1)
		{
			holder.title.setTextColor(colorText);
			holder.textOnRightSide.setTextColor(colorText);
			holder.subtitle.setTextColor(colorText);
		}
		if (item.getColor() != -1)
		{
			holder.title.setTextColor(item.getColor());
			holder.textOnRightSide.setTextColor(item.getColor());
			holder.subtitle.setTextColor(item.getColor());
		}

		if (bSelected)
		{
			view.setBackgroundResource(R.drawable.nav_row_selected);
		}
		else
		{
			GuiUtil.setBackground(view, null);
		}

		int iState = item.getState();
		boolean bHasMore = item.hasExtra();
		boolean bIsNew = item.isNew();
		// The count gets a plus when the item has an extra: state 12 with an extra reads 12+, and
		// without one reads 12.
		if (iState > 0)
		{
			holder.textOnRightSide.setText(String.valueOf(iState) + (bHasMore ? "+" : ""));
			holder.textOnRightSide.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.textOnRightSide.setVisibility(View.GONE);
		}

		String subtitle = item.getSubtitle();
		if (TextUtils.isEmpty(subtitle))
		{
			holder.subtitle.setVisibility(View.GONE);
		}
		else
		{
			holder.subtitle.setText(subtitle);
			holder.subtitle.setVisibility(View.VISIBLE);
		}
		holder.badge.setVisibility(bIsNew ? View.VISIBLE : View.GONE);
	}

}
