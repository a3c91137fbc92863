/*
 * Album track list with a header panel showing title, artist, track count, cover and
 * share/save/add-to-playlist buttons. newInstance packs the album and an optional artist into
 * arguments, which onAttach reads back. As the InventoryFetcher of its TracksOfAlbumListAdapter,
 * the fragment supplies the tracks, narrowed to the artist when one was given. Opening an album
 * that has not been seen shows a "new" badge and stores the seen time in the database.
 * notifyDataSetChanged reloads parentItem and redraws the save button.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.TracksListAdapter;
import com.elveto.Jukebox_MnB_Prod.adapters.TracksOfAlbumListAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.ContentsListViewFragment;
import com.elveto.Jukebox_MnB_Prod.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.Artist;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;

import java.util.ArrayList;

/**
 * A fragment that lists the tracks of an album.
 */
public class AlbumContentsListViewFragment extends ContentsListViewFragment implements
		InventoryFetcher {

	private static final String TAG = "AlbumContentsListViewFragment";
	protected AlbumDisplay parentItem;

	protected ImageButton imbutSave;
	
	protected Artist parentArtist;

	@Override
	protected int getFragmentLayoutId() {
		return R.layout.v3_contents_album;
	}

	@Override
	protected String getTagString() {
		return TAG;
	}

	@Override
	public Itemable getParentItem() {
		return parentItem;
	}
	
	/**
	 * The keys must match the ones read in onAttach. The artist may be null, in which case the
	 * whole album is listed.
	 */
	public static AlbumContentsListViewFragment newInstance(AlbumDisplay album, Artist artist) {
		AlbumContentsListViewFragment f = new AlbumContentsListViewFragment();
		Bundle args = new Bundle();
		args.putParcelable("PARENT_ITEM", album);
		args.putParcelable("SUB_ITEM", artist);
		f.setArguments(args);
		return f;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Arguments are read in onAttach, so parentItem and parentArtist are set before getTitle,
		// fetchItems and onActivityCreated use them.
		parentItem = getArguments().getParcelable(
				"PARENT_ITEM");
		parentArtist = getArguments().getParcelable(
				"SUB_ITEM");
	}

	@Override
	public String getTitle() {
		return parentItem.getName();
	}

	@Override
	public ArrayList<Itemable> fetchItems() {
		// A non-null artist restricts the query to that artist's tracks on the album; otherwise
		// every track of the album is returned.
		return parentArtist != null 
				? queryManager.getListOfTracksDisplayByArtistAndAlbum(parentArtist, parentItem)
						: queryManager.getListOfTracksDisplayByAlbum(parentItem);
	}

	@Override
	protected ContentsListViewFragment.ContentsListAdapter createListAdapter() {
		// The placeholder is set before the adapter is built, so row thumbnails show thumb_med
		// while they load.
		mImageWorker.setLoadingImage(R.drawable.thumb_med);
		return new TracksOfAlbumListAdapter(getActivity(), this, listener,
				this, mImageWorker, mAdvImageWorker,
				TracksListAdapter.FLAG_ALBUM);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initClickablePanel((ViewGroup) getView().findViewById(R.id.top_panel));

        ((TextView) getView().findViewById(R.id.albumTitle)).setText(parentItem.getName());
        ((TextView) getView().findViewById(R.id.artistTitle)).setText(parentItem.getArtistName());
        ((TextView) getView().findViewById(R.id.numberOfTracks))
                .setText(String.valueOf(parentItem.getTotalCount())
                        + " " + getResources().getString(R.string.songs_text));
		RemoteSourceImageView imageview = (RemoteSourceImageView) getView().findViewById(R.id.albumIcon);

		GuiUtil.setBackground(imageview, null);

		// fetch the thumbnail
		mImageWorker.setLoadingImage(R.drawable.thumb_med);
		imageview.setAlbumId(parentItem.getPrimaryId(),mImageWorker);

		((ImageButton) getView().findViewById(R.id.btn_fav_album)).setVisibility(View.GONE);

		((ImageButton) getView().findViewById(R.id.btn_share_album)).setOnClickListener(this);

		this.imbutSave = ((ImageButton) getView().findViewById(R.id.btn_save_album));
		this.imbutSave.setOnClickListener(this);

		((ImageButton) getView().findViewById(R.id.btn_add_album_to_playlist)).setOnClickListener(this);

        // On the first open the badge is shown and the current time is saved as the seen date. The
        // database update persists that time.
        if (parentItem != null && !parentItem.hasBeenSeen()) {
            ImageView badge = (ImageView) getView().findViewById(R.id.badge_new);
            if (badge != null) {
                badge.setVisibility(View.VISIBLE);
            }
            parentItem.setSeenDate(System.currentTimeMillis());
            DatabaseManager.getInstance().update(parentItem);
        }


		// Sets the save button to match the album's saved state.
		ContextUtils.applyImageButtonSaveState(imbutSave, parentItem.isSaved(), getResources());
	}

	@Override
	protected IntentFilter fillNotifyOnDownloadUpdateFilter(IntentFilter filter) {
		// Extends the parent's filter with the success and failure actions for creating a playlist
		// and adding to one.
		filter = super.fillNotifyOnDownloadUpdateFilter(filter);
		// Get list of broadcast message you are interested in
		if (filter == null)
			filter = new IntentFilter();

		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CREATE_SUCCESSFUL.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CREATE_FAILED.second);

		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_ADD_SUCCESSFUL.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_ADD_FAILED.second);

		return filter;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_add_album_to_playlist:
			// Fetches the album's tracks again through the same fetchItems used by the list. The
			// resulting items are handed to the listener as the request to add them to a playlist.
			queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {

				@Override
				public ArrayList<Itemable> fetchItems() {
					return AlbumContentsListViewFragment.this.fetchItems();
				}

				@Override
				public void postItems(ArrayList<Itemable> items) {
					listener.onInventoryItemRequestToAddToPlaylist(items);
				}
			});
			break;
		case R.id.btn_share_album:
			listener.onInventoryItemRequestToShare(parentItem);
			break;
			
		case R.id.btn_save_album:
			// The save button toggles: a saved album gets a release request, and an unsaved one
			// gets a save request.
			if (parentItem.isSaved()) {
				listener.onInventoryItemRequestToRelease(parentItem);
			} else {
				listener.onInventoryItemRequestToSave(parentItem);
			}
			break;
			
		default:
			// Any other id, such as the clickable top panel, falls through to the base handling.
			super.onClick(v);
		}
	}

	@Override
	protected void notifyDataSetChanged() {
		super.notifyDataSetChanged();
        // parentItem is replaced only when the refreshed instance is an AlbumDisplay. Otherwise
        // the old instance stays, and the save button below is redrawn from it.
        Itemable upToDateItem = refreshParentItemInstance();
        if (upToDateItem != null && upToDateItem instanceof AlbumDisplay)
            this.parentItem = (AlbumDisplay) upToDateItem;

		ContextUtils.applyImageButtonSaveState(imbutSave, parentItem.isSaved(), getResources());
	}

	@Override
	protected void onBroadcastActionReceived(String action, Object extras, int resultCode) {
		// Empty actions are dropped. No other action is handled here.
		if (TextUtils.isEmpty(action))
			return;
	}
}
