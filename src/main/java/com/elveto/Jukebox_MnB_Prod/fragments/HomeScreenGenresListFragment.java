/*
 * Lists music genres on the home screen and lets the user send a genre's tracks to a playlist.
 * fetchItems supplies the genre rows from queryManager, and bindItemToView fills each
 * HomeScreenListAdapter row holder with the genre name, its track count and a saved-state icon.
 * The data-set filter names the cache and sync broadcasts that trigger a re-bind. Both the row's
 * add-to-playlist button and the context-menu entry fetch the genre's tracks through
 * queryManager.startFetchingUtility and hand the result to the listener in postItems.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenListAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.ListViewFragment;
import com.elveto.playanywhere_backend_v3.dao.GenreDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;

import java.util.ArrayList;

public class HomeScreenGenresListFragment extends ListViewFragment {

	private final static String TAG = "HomeScreenGenresListFragment";

	/** Used to re-bind data in case a new download is complete. */
	@Override
	protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter) {
		filter = filter != null ? filter : new IntentFilter();
		// Track downloads, releases from the queue, finished inventory syncs and purges can each
		// change the track counts or saved flags shown per row.
		filter.addAction(CacheManager.CacheMessages.MESSAGE_TRACK_COMPLETED_DOWNLOAD.second);
		filter.addAction(CacheManager.CacheMessages.ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL.second);
		filter.addAction(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
		filter.addAction(CacheManager.CacheMessages.MESSAGE_PURGE_COMPLETED.second);
		return filter;
	}

	@Override
	public ArrayList<Itemable> fetchItems() {
		return queryManager.getListOfGenresDisplay();
	}

	@Override
	public void onResume() {
		super.onResume();

		// set title
		final AppThemeManager.NavItem navItem = mStateItemBean != null? mStateItemBean.getNavItem() : null;
		if (navItem != null && !TextUtils.isEmpty(navItem.text_default)) {
			listener.setTitle(navItem.text_default);
		}
	}

	@Override
	public void bindItemToView(Itemable item, InventoryItemsBaseAdapter.BaseViewHolder viewHolder) {
		// Non-genre items are not rejected: they still get the visibility resets below, but no
		// text or listeners.
		final GenreDisplay genreDisplay = item instanceof GenreDisplay? (GenreDisplay)item : null;
		final HomeScreenListAdapter.ViewHolder holder = viewHolder instanceof HomeScreenListAdapter.ViewHolder? (HomeScreenListAdapter.ViewHolder)viewHolder : null;
		// A holder of any other type is left untouched.
		if (holder == null) {
			return;
		}

		// Views are recycled, so these resets run on every bind to hide the advert and image zone
		// and show the frame.
		holder.imgAdvertisement.setVisibility(View.GONE);
		holder.rlFrame.setVisibility(View.VISIBLE);
		holder.flImageZone.setVisibility(View.GONE);
		if (genreDisplay != null) {
			// Text and click listeners are rewritten only when holder.id differs from the item's
			// primary id.
			if (holder.id != item.getPrimaryId()) {
				holder.title.setText(item.getName());
				holder.subtitle1.setVisibility(View.VISIBLE);
				// A genre with 12 tracks shows "12 " followed by the localized songs string.
				holder.subtitle1.setText(genreDisplay.getTrackCount() + " " + getResources().getString(R.string.songs_text));
				holder.imgIcon.setVisibility(View.GONE);
				// The holder is stored as the tag so that this fragment, as click listener, can
				// tell which row's button was pressed.
				holder.imgbutPlay.setTag(holder);
				holder.imgbutPlay.setOnClickListener(this);
				holder.imgbutAddToPlaylist.setTag(holder);
				holder.imgbutAddToPlaylist.setOnClickListener(this);
				holder.imgbutShare.setTag(holder);
				holder.imgbutShare.setOnClickListener(this);
			}
			// The saved icon is set outside the id check, so a changed saved flag is shown on
			// every re-bind.
			if (genreDisplay.isSaved()) {
				holder.imgStatusIcon.setVisibility(View.VISIBLE);
			} else {
				holder.imgStatusIcon.setVisibility(View.GONE);
			}
		}
		holder.imgbutSave.setVisibility(View.GONE);
	}

	@Override
	protected boolean notifyOnDownloadUpdate(Itemable item) {
		return false;
	}

	@Override
	protected void onButtonAddToPlaylist(int arrayListPosition, InventoryItemsContainer inventoryItemsContainer) {
		// The cast assumes every row is a GenreDisplay; a null entry at that position does
		// nothing.
		final GenreDisplay content = (GenreDisplay)inventoryItemsContainer.getArrayListItem(arrayListPosition);
		if (content != null) {
			queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {

				@Override
				public ArrayList<Itemable> fetchItems() {
					// Collects every track of the selected genre; postItems then passes that list
					// to the listener.
					return queryManager.getListOfTracksDisplayByGenre(content);
				}

				@Override
				public void postItems(final ArrayList<Itemable> items) {
					listener.onInventoryItemRequestToAddToPlaylist(items);
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only the add-to-playlist entry is handled here; all other menu items go to the base
		// class.
		if (item.getItemId() == R.id.action_add_to_playlist) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// menuInfo.position is the list position of the long-pressed row.
			final GenreDisplay content = (GenreDisplay)adapter.getArrayListItem(menuInfo.position);
			if (content != null) {
				queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {

					@Override
					public ArrayList<Itemable> fetchItems() {
						return queryManager.getListOfTracksDisplayByGenre(content);
					}

					@Override
					public void postItems(final ArrayList<Itemable> items) {
						listener.onInventoryItemRequestToAddToPlaylist(items);
					}
				});
			}
			// The event is consumed even when no genre was found at that position.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public int getNullItemsCount() {
		// The list reports no placeholder rows.
		return 0;
	}

	@Override
	protected String getTagString() {
		return TAG;
	}
}
