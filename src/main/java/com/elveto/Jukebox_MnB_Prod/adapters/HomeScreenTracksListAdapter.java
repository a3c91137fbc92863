/*
 * Track variant of the home screen list that reuses all of HomeScreenListAdapter's binding and
 * only swaps the row layout, so that layout must carry the ids its getView looks up.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.content.Context;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

public class HomeScreenTracksListAdapter extends HomeScreenListAdapter
{
	@Override
	protected int getLayoutIdToInflate()
	{
		return R.layout.v3_home_list_view_item_3lines;
	}

	public HomeScreenTracksListAdapter(Context context, InventoryItemsBaseAdapter.HomeScreenContainer container)
	{
		super(context, container);
	}
}
