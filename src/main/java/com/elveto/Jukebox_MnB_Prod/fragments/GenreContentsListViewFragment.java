/*
 * Lists the tracks of one genre; the genre is passed to newInstance under the PARENT_ITEM argument
 * key and read back in onAttach. The fragment is its own InventoryFetcher: fetchItems asks
 * queryManager for the genre's tracks, and both the list adapter and the add-to-playlist button
 * rely on it. A header shows the genre name and track count, the add button sends all the genre's
 * tracks to the listener, and the save button toggles the genre between saved and released.
 * notifyDataSetChanged refreshes the genre instance and the save button's look after the data
 * changes.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.TracksListAdapter;
import com.elveto.Jukebox_MnB_Prod.adapters.TracksOfGenreListAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.ContentsListViewFragment;
import com.elveto.Jukebox_MnB_Prod.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.GenreDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;

import java.util.ArrayList;

public class GenreContentsListViewFragment extends ContentsListViewFragment implements InventoryFetcher {
	
	private static final String TAG = "GenreContentsListViewFragment";
	
	protected GenreDisplay parentItem;

	protected ImageButton imbutSave;

	@Override
	public Itemable getParentItem() {
		return parentItem;
	}
	
	/**
	 * The genre goes into the arguments Bundle rather than a field, so it is available again when
	 * the system recreates the fragment.
	 */
	public static GenreContentsListViewFragment newInstance(GenreDisplay genre) {
		Bundle args = new Bundle();
		args.putParcelable("PARENT_ITEM", genre);
		
		GenreContentsListViewFragment fragment = new GenreContentsListViewFragment();
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override 
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Reads the key newInstance wrote; getTitle, fetchItems and the header all read
		// parentItem, and they run after attach.
		parentItem = (GenreDisplay)getArguments().getParcelable("PARENT_ITEM");
	}
	
	@Override
	protected String getTagString() {
		return TAG;
	}

	@Override
	protected int getFragmentLayoutId() {
		return R.layout.v3_contents_genre;
	}

	@Override
	protected ContentsListAdapter createListAdapter() {
		// Passes this fragment in two argument positions, one of them as the InventoryFetcher it
		// implements, together with the shared listener, both image workers and the cover display
		// flag.
		return new TracksOfGenreListAdapter(
				getActivity(), 
				this, 
				this.listener, 
				this, 
				mImageWorker,
				mAdvImageWorker,
				TracksListAdapter.FLAG_COVER);
	}

	@Override
	public String getTitle() {
		return parentItem.getName();
	}

	@Override
	public ArrayList<Itemable> fetchItems() {
		ArrayList<Itemable> items = queryManager.getListOfTracksDisplayByGenre(parentItem);
		return items;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initClickablePanel((ViewGroup)getView().findViewById(R.id.top_panel));
		
		final TextView folder_title = (TextView) getView().findViewById(R.id.folderTitle);
		folder_title.setText(parentItem.getName());
		final TextView folder_subtitle = (TextView) getView().findViewById(R.id.folderSubtitle);
		// The subtitle is the count followed by the songs label; for example, a genre with 12
		// tracks shows "12 " plus that label.
		folder_subtitle.setText(String.valueOf(parentItem.getTrackCount()) + " " + getResources().getString(R.string.songs_text));
		
		final ImageButton imbutAdd = (ImageButton)getView().findViewById(R.id.btn_add_genre_to_playlist);
		imbutAdd.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The callable reuses this fragment's fetchItems and forwards the resulting list
				// to the listener as a request to add it to the playlist.
				queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {

					@Override
					public ArrayList<Itemable> fetchItems() {					
						return GenreContentsListViewFragment.this.fetchItems();
					}

					@Override
					public void postItems(ArrayList<Itemable> fetchedItems) {
						listener.onInventoryItemRequestToAddToPlaylist(fetchedItems);
					}
				});
			}
		});
		
		imbutSave = (ImageButton)getView().findViewById(R.id.btn_save_genre);
		imbutSave.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GenreDisplay item = parentItem;
				// The saved flag is read at click time, so the action flips with the state: a
				// saved genre is released and an unsaved one is saved.
				final boolean isSavedToDeviceInitially = item.isSaved();
				if (isSavedToDeviceInitially) {
					listener.onInventoryItemRequestToRelease(item);
				} else {
					listener.onInventoryItemRequestToSave(item);
				}
			}
			
		});
		
		// show the genre's save state on the button
		ContextUtils.applyImageButtonSaveState(imbutSave, parentItem.isSaved(), getResources());
	}

	@Override
	protected void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
		// Keeps the current instance when the refreshed item is null or not a GenreDisplay, so the
		// button update below still has a genre to read.
		Itemable item = refreshParentItemInstance();
		if (item!=null && item instanceof GenreDisplay) {
			parentItem = (GenreDisplay)item;
		}
		
		// update button status
		ContextUtils.applyImageButtonSaveState(imbutSave, parentItem.isSaved(), getResources());
	}

	
}
