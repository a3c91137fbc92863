/*
 * Shows one artist's tracks in a list, with a horizontal gallery of that artist's albums above it.
 * Picking an album narrows the track list to that album. Picking any non-album gallery entry goes
 * back to all of the artist's tracks. The artist comes in through the fragment arguments and is
 * read in onAttach. The field albumSelected (null meaning "all tracks") is the shared state behind
 * fetchItems, the info panels and the share, save and add-to-playlist buttons.
 * notifyDataSetChanged re-queries the albums so that the selected album and the artist are swapped
 * for fresh instances and the gallery offset stays in step with the album count.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.AlbumsOfArtistGalleryAdapter;
import com.elveto.Jukebox_MnB_Prod.adapters.TracksOfArtistListAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.ContentsListViewFragment;
import com.elveto.Jukebox_MnB_Prod.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.ArtistDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

public class ArtistContentsListViewFragment
		extends
		ContentsListViewFragment implements InventoryFetcher {

	
	private static final String TAG = "ArtistContentsListViewFragment";
	
	protected ImageButton imbutShare, imbutSave;

	
	/**
	 * Stays null when the artist has no albums, so every use outside onActivityCreated checks it
	 * first.
	 */
	protected AlbumsOfArtistGalleryAdapter albumsAdapter;
	protected ArtistDisplay parentItem;
	protected RelativeLayout rlMiniPanel, rlOptionsPanel,rlOptionsPanelClickArea;
	protected TextView txtViewMiniPanelTitle, txtViewMiniPanelNumOfTracks,
			txtViewPanelTitle, txtViewPanelNumOfTracks;
	/**
	 * Null means no album is chosen and the list and panels cover the whole artist; a non-null
	 * value limits them to that album.
	 */
	protected AlbumDisplay albumSelected = null;

	@Override
	public Itemable getParentItem() {
		return parentItem;
	}

	/**
	 * The artist travels in the arguments bundle under "PARENT_ITEM", which Android keeps across
	 * fragment re-creation; onAttach reads it back under the same key.
	 */
	public static ArtistContentsListViewFragment newInstance(ArtistDisplay artistItem) {
		ArtistContentsListViewFragment aclv = new ArtistContentsListViewFragment();

		Bundle opts = new Bundle();
		opts.putParcelable("PARENT_ITEM", artistItem);
		aclv.setArguments(opts);

		return aclv;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Every other method reads parentItem, so none of them can run before onAttach has set it.
		parentItem = (ArtistDisplay) getArguments().getParcelable("PARENT_ITEM");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public String getTitle() {
		return parentItem.getName();
	}

	@Override
	public ArrayList<Itemable> fetchItems() {
		if (albumSelected!=null){
			return queryManager.getListOfTracksDisplayByArtistAndAlbum(parentItem, albumSelected);	
		}else{
			return queryManager.getListOfTracksDisplayByArtist(parentItem);
		}
	}

	@Override
	protected ContentsListAdapter createListAdapter() {
		// Passes this fragment as the fetcher, so the list gets its rows from fetchItems and
		// follows albumSelected.
		return new TracksOfArtistListAdapter(getActivity(), this, listener,
				this,mImageWorker,mAdvImageWorker);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Queries the albums once here; the same fetcher also backs the gallery adapter below.
		AlbumsOfArtistFetcher fetcher = new AlbumsOfArtistFetcher();
		List<Itemable> albums = fetcher.fetchItems();
		Logger.log(TAG, albums!=null? String.valueOf(albums.size()):"null");
		// Every fresh view starts with no album chosen.
		albumSelected=null;
		if (albums!=null && !albums.isEmpty()){
			HListView gallery = (HListView) getView().findViewById(R.id.gallery);

			getActivity().registerForContextMenu(gallery);

			albumsAdapter = new AlbumsOfArtistGalleryAdapter(getActivity(),  fetcher,
					mImageWorker,mAdvImageWorker);
			
			int albumsListSize=albums.size();
			
			// With two or more albums the adapter gets an item offset of one; clicks that land on
			// a non-album entry fall through to the show-all branch below.
			if (albumsListSize>1){
				albumsAdapter.setItemOffset(1);
			}else{
				// With exactly one album there is nothing to choose, so it is selected at once.
				if (albumsListSize==1){
					// only one album: select it right away
					albumSelected = (AlbumDisplay) albums.get(0);
					
					// The track adapter is rebuilt because fetchItems now answers for the single
					// album rather than the whole artist.
					swipeListView
					.setAdapter(adapter=createListAdapter());
					// hide selector wheel
					albumsAdapter.setSelectorVisibility(false);
				}
			}
			gallery.setAdapter(albumsAdapter);

			// album list clicked!
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {
					// first check if selected item is advertisement
					// if yes then no need to set or change items
					Advertisement advPlacementInfo = albumsAdapter.getAdPlacementInfo(position);
					// An advertisement entry with an action runs that action and returns without
					// touching the selection or the track list.
					if (advPlacementInfo!=null && advPlacementInfo.hasAction()){
						// it's advertisement item with action, so ask advertisement object to do its thing
						// and bail out of method
						advPlacementInfo.onAction(getActivity());
						return;
					}
					Object clickedItem = albumsAdapter.getArrayListItem(position);
					// The clicked index is marked as selected in the gallery before the item type
					// decides between album and all tracks.
					albumsAdapter.setIndexSelected(position);
					if (clickedItem instanceof AlbumDisplay) {
						albumSelected = (AlbumDisplay) clickedItem;
						// Refreshes the list so it is filled from fetchItems with the new
						// selection, then redraws the panels.
						notifyDataSetChanged();
						updateInfoArea();
					}else{
						// not an album item, so show all of the artist's tracks
						albumSelected=null;
						notifyDataSetChanged();
						updateInfoArea();
					}
				}

			});
		}else{
			// no albums, so hide the gallery
			getView().findViewById(R.id.gallery).setVisibility(View.GONE);
		}

		// album options & its infoPanel
		rlMiniPanel = (RelativeLayout) getView().findViewById(
				R.id.info_minipanel);
		txtViewMiniPanelTitle = (TextView) getView().findViewById(
				R.id.info_minipanel_title);
		txtViewMiniPanelNumOfTracks = (TextView) getView().findViewById(
				R.id.info_minipanel_num);
		rlOptionsPanel = (RelativeLayout) getView().findViewById(
				R.id.info_panel);
		rlOptionsPanelClickArea = (RelativeLayout) getView().findViewById(
				R.id.info_panel_click_area);

		txtViewPanelTitle = (TextView) getView().findViewById(
				R.id.info_panel_title);
		txtViewPanelNumOfTracks = (TextView) getView().findViewById(
				R.id.info_panel_num);

		// enable the click listeners for panel slide/hide functions
		rlOptionsPanelClickArea.setClickable(true);
		// Tapping the full panel's click area collapses it to the mini panel; tapping the mini
		// panel (below) expands it again, so only one of the two is visible at a time.
		rlOptionsPanelClickArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					rlOptionsPanel.setVisibility(View.GONE);
					rlMiniPanel.setVisibility(View.VISIBLE);
			}
		});
		rlMiniPanel.setClickable(true);
		rlMiniPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					rlOptionsPanel.setVisibility(View.VISIBLE);
					rlMiniPanel.setVisibility(View.GONE);
			}
		});

		imbutShare = (ImageButton) getView().findViewById(
				R.id.btn_share_contents);
		// Shares the selected album, or the artist when no album is chosen.
		imbutShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (albumSelected!=null){
					listener
						.onInventoryItemRequestToShare(albumSelected);
				}else{
					// share artist
					listener
							.onInventoryItemRequestToShare(parentItem);
				}

			}
		});

		ImageButton addToPlaylist = (ImageButton) getView().findViewById(
				R.id.btn_add_contents_to_playlist);

		addToPlaylist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs this fragment's fetchItems through the query manager and hands the
				// resulting track list to the listener; the tracks match whatever selection is
				// current when the fetch runs.
				queryManager
						.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {
							@Override
							public ArrayList<Itemable> fetchItems() {
								return ArtistContentsListViewFragment.this
										.fetchItems();
							}

							@Override
							public void postItems(ArrayList<Itemable> result) {
								listener
										.onInventoryItemRequestToAddToPlaylist(result);
							}
						});
			}
		});

		imbutSave= (ImageButton) getView().findViewById(
				R.id.btn_save_contents);
		imbutSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					// Reads the field once, so the null check, isSaved and the request all use the
					// same album even if notifyDataSetChanged swaps the field meanwhile. An item
					// that is already saved gets a release request, otherwise a save request.
					AlbumDisplay albumSelectedTemp=albumSelected; // temp copy
					if (albumSelectedTemp!=null){
						if (albumSelectedTemp.isSaved()) {
							listener
									.onInventoryItemRequestToRelease(albumSelectedTemp);
						} else {
							listener
									.onInventoryItemRequestToSave(albumSelectedTemp);
						}
					}else{
						ArtistDisplay parentItemTemp = parentItem;
						if (parentItemTemp.isSaved()) {
							listener
									.onInventoryItemRequestToRelease(parentItemTemp);
						} else {
							listener
									.onInventoryItemRequestToSave(parentItemTemp);
						}
						
					}
				}


		});
		
		
		// Fills the panels for the initial state; it needs the views bound above.
		updateInfoArea();

	}

	/**
	 * With an album chosen, shows its name and its total count and makes the share button visible.
	 * Without one, the titles are blanked, the artist's track count is shown and sharing is
	 * hidden. Both counts go through the same tracks_number_text format string.
	 */
	private void updateInfoArea() {
		if (albumSelected!=null){
			txtViewMiniPanelTitle.setText(albumSelected.getName());
			txtViewPanelTitle.setText(albumSelected.getName());

			String tracksNumText = String.format(getResources().getString(
					R.string.tracks_number_text),
					albumSelected.getTotalCount());

			txtViewMiniPanelNumOfTracks.setText(tracksNumText);
			txtViewPanelNumOfTracks.setText(tracksNumText);
			imbutShare.setVisibility(View.VISIBLE);


		}else{
			txtViewMiniPanelTitle.setText("");
			txtViewPanelTitle.setText("");
			String tracksNumText = String.format(getResources().getString(
					R.string.tracks_number_text),parentItem.getTracksCount());
			txtViewMiniPanelNumOfTracks.setText(tracksNumText);
			txtViewPanelNumOfTracks.setText(tracksNumText);
			imbutShare.setVisibility(View.GONE);

		}
		updateSaveButtonState();
	}
	
	/**
	 * Keeps the save button in line with the saved state of whichever item the save button would
	 * act on.
	 */
	private void updateSaveButtonState() {
		if (albumSelected!=null){
			ContextUtils.applyImageButtonSaveState(imbutSave,albumSelected.isSaved(),
					getResources());
		}else{
			ContextUtils.applyImageButtonSaveState(imbutSave,parentItem.isSaved(),
					getResources());
		}
	}

	/**
	 * Refreshes the lists and then replaces albumSelected and parentItem with fresh instances, so
	 * that isSaved reflects the latest state.
	 */
	@Override
	protected void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (albumsAdapter!=null){
			albumsAdapter.notifyDataSetChanged();
		}
		// fetch albums once, and only again if needed below
		List<Itemable> all=null;
		Itemable albumSelectedInstance=null;
		// pick up the fresh instance of the selected album
		if (albumSelected!=null){
			 // Looks up the selected album by primary id in a new query result; if it is no longer
			 // found, the old instance is kept.
			 all=new AlbumsOfArtistFetcher().fetchItems();
			if (all!=null){
				for (Itemable item:all){
					if (item.getPrimaryId()==this.albumSelected.getPrimaryId()){
						albumSelectedInstance=item;
						break;
					}
				}
			}
			if (albumSelectedInstance!=null && albumSelectedInstance instanceof AlbumDisplay){
				this.albumSelected=(AlbumDisplay) albumSelectedInstance;
			}
		}
		// update gallery offset depending on whether there is more than one album
		if (albumsAdapter!=null){
			// Reuses the list fetched above when there is one, so albums are queried at most once
			// per call. Example: if the album count drops from 3 to 1, the offset goes from 1 to 0
			// and the selector wheel is hidden.
			if (all==null) all=new AlbumsOfArtistFetcher().fetchItems();
			int offset=albumsAdapter.getItemsOffset();
			int newOffset=all!=null && all.size()>1? 1:0;
			if (offset!=newOffset){
				albumsAdapter.setItemOffset(newOffset);
				albumsAdapter.setSelectorVisibility(newOffset>0);
				albumsAdapter.notifyDataSetChanged();
			}
		}
		// now get hold of new instance of current parent
		Itemable parent=refreshParentItemInstance();
		if (parent!=null && parent instanceof ArtistDisplay){
			this.parentItem=(ArtistDisplay) parent;
		}
		updateSaveButtonState();
	}
	/**
	 * Reads parentItem on every call, so once notifyDataSetChanged swaps the artist, later queries
	 * use the new instance's name. It reports no null items and a null zone name.
	 */
	public class AlbumsOfArtistFetcher implements InventoryFetcher {
		@Override
		public ArrayList<Itemable> fetchItems() {
			return queryManager.getListOfAlbumsDisplayByArtistsName(parentItem
					.getName());
		}

		@Override
		public int getNullItemsCount() {
			return 0;
		}

		@Override
		public String getZoneName() {
			return null;
		}

	}

	@Override
	public InventoryItemsBaseAdapter getSecondaryAdapter() {
		return albumsAdapter;
	}

	@Override
	protected int getFragmentLayoutId() {
		return R.layout.v3_contents_artist;
	}

	@Override
	protected String getTagString() {
		return TAG;
	}

}
