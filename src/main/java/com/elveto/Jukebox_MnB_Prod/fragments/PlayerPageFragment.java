/*
 * Shows one item's album art on a player page, with a button that swaps in an overlay list of
 * share, save and add-to-playlist options. setData must supply the item and image worker before
 * onActivityCreated, which loads the cover only for a TrackDisplay. Clicks on options go to the
 * hosting activity, which onAttach casts to OnInventoryItemViewClickListener, and each handled
 * option closes the overlay again. updateOptionsLayer always gives the overlay and the open button
 * opposite visibilities, and it rewrites the save entry's icon and label each time the overlay
 * opens.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenMenuListViewAdapter;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.util.ItemBean;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_guisupport_v3.views.SquareRemoteSourceImageView;

import java.util.ArrayList;

public class PlayerPageFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = "PlayerPageFragment";
	
	private static final int ID_OPTION_FAV = 0;

	/**
	 * Option ids are stored in each ItemBean and matched in onItemClick; the save id is also used
	 * to find the save entry again in updateOptionsLayer.
	 */
	private static final int ID_OPTION_SHARE = 1;

	private static final int ID_OPTION_SAVE = 2;

	private static final int ID_OPTION_ADD_TO_PLAYLIST = 3;
	
	private SquareRemoteSourceImageView mAlbumArt;
	private ImageButton mButtonOpenOptions;
	private ImageButton mButtonCloseOptions;
	private ImageWorker mImageWorker;

	protected OnInventoryItemViewClickListener mInventoryItemClickListener;
	private LinearLayout llCloseOptions;
	private RelativeLayout rlButtonOpen;
	private RelativeLayout rlOptions;
	private ListView lvOptions;
	
	private Itemable mItem;

	/**
	 * <p>
	 * Get the OnInventoryItemViewClickListener
	 * </p>
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the activity does not implement the interface, the cast throws, the exception is
			// logged, and the listener field keeps its previous value.
			mInventoryItemClickListener = (OnInventoryItemViewClickListener) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
			Logger.log(TAG, "onAttach", e);
		}
	}

	/**
	 * Call before onActivityCreated so the cover can load; the same item is what every option
	 * click passes to the listener.
	 */
	public void setData(Itemable item, ImageWorker worker) {
		mItem = item;
		mImageWorker = worker;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.v3_player_page, container, false);

		mAlbumArt = (SquareRemoteSourceImageView) v.findViewById(R.id.album_art);
		
		rlButtonOpen = (RelativeLayout) v.findViewById(R.id.button_layer);
		rlOptions = (RelativeLayout) v.findViewById(R.id.opened_options_layer);

		mButtonOpenOptions = (ImageButton) v.findViewById(R.id.btn_open_options);
		mButtonOpenOptions.setOnClickListener(this);
		mButtonCloseOptions = (ImageButton) v.findViewById(R.id.btn_close_options);
		mButtonCloseOptions.setOnClickListener(this);
		llCloseOptions = (LinearLayout) v.findViewById(R.id.close_btn_layer);
		// Making the layer clickable lets taps on the area around the close button reach onClick,
		// which handles close_btn_layer like the close button.
		llCloseOptions.setClickable(true);
		llCloseOptions.setOnClickListener(this);
		
		lvOptions = (ListView) v.findViewById(R.id.options_list);
		// The option beans are built fresh each time the view is created, so their titles come
		// from the current string resources.
		ArrayList<Object> options = prepareArrayList();
		HomeScreenMenuListViewAdapter adapter = new HomeScreenMenuListViewAdapter(getActivity(), options);
		lvOptions.setAdapter(adapter);
		lvOptions.setOnItemClickListener(this);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only a TrackDisplay carries an album id, so for any other item the art view is left
		// without an image.
		if (mItem instanceof TrackDisplay)
			mAlbumArt.setAlbumId(((TrackDisplay) mItem).getAlbumId(), mImageWorker);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The overlay always starts closed when the page resumes.
		updateOptionsLayer(true);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When the page is swiped away while shown, the overlay is closed so it is closed on
		// return; isVisible() is false before the view exists, which keeps updateOptionsLayer off
		// views that are not yet found.
		if (isVisible() && !isVisibleToUser)
			updateOptionsLayer(true);
	}

	/**
	 * @return the option entries shown in the options list
	 */
	private ArrayList<Object> prepareArrayList() {
		ArrayList<Object> al = new ArrayList<Object>();

		/* Sharing Function */
		AddObjectToList(R.drawable.btn_play_share_grey, getString(R.string.butShare), ID_OPTION_SHARE, al);

		/* Saving Function */
		AddObjectToList(R.drawable.btn_play_save_grey, getString(R.string.butSave), ID_OPTION_SAVE, al);

		/* Add to Playlist Function */
		AddObjectToList(R.drawable.btn_play_addtoplaylist_grey, getString(R.string.butAddToPlaylist),
				ID_OPTION_ADD_TO_PLAYLIST, al);

		return al;
	}

	/**
	 * <p>
	 * Add a defined object to the list
	 * <p>
	 * 
	 * @param intImage
	 * @param strTitle
	 * @param id
	 * @param al
	 */
	private void AddObjectToList(int intImage, String strTitle, long id, ArrayList<Object> al) {
		// The id is stored as a long, and onItemClick narrows it back to an int to match the
		// option constants.
		ItemBean itemBean = new ItemBean();
		itemBean.setImage(intImage);
		itemBean.setTitle(strTitle);
		itemBean.setID(id);
		al.add(itemBean);
	}

	/**
	 * <p>
	 * Detecting which item on the list was clicked
	 * <p>
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// The option is read from the adapter by position instead of using the id argument.
		Object option = lvOptions.getAdapter().getItem(position);
		if (option instanceof ItemBean) {
			ItemBean item = (ItemBean) option;
			int optionId = (int) item.getID();
			switch (optionId) {
			case ID_OPTION_SHARE:
				mInventoryItemClickListener.onInventoryItemRequestToShare(mItem);
				updateOptionsLayer(true);
				break;
				
			case ID_OPTION_SAVE:
				if (mItem instanceof TrackDisplay) {
					TrackDisplay track = (TrackDisplay) mItem;
					// A track that is queued, cached or locked is released; otherwise it is saved
					// only if it is not local, so a local, unqueued, uncached track triggers no
					// request, though the overlay still closes.
					if (track.isInQueue() || track.isCached() || track.isLocked())
						mInventoryItemClickListener.onInventoryItemRequestToRelease(track);
					else if (!track.isLocal()) {
						mInventoryItemClickListener.onInventoryItemRequestToSave(track);
					}	
				}
				updateOptionsLayer(true);
				break;
				
			case ID_OPTION_ADD_TO_PLAYLIST:
				mInventoryItemClickListener.onInventoryItemRequestToAddToPlaylist(mItem);
				updateOptionsLayer(true);
				break;
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_open_options:
			updateOptionsLayer(false);
			break;
		case R.id.close_btn_layer:
		case R.id.btn_close_options:
			updateOptionsLayer(true);
			break;
		}
	}

	/**
	 * With hide true the options layer is GONE and the open button VISIBLE; with false it is the
	 * reverse, and only opening refreshes the list.
	 */
	protected void updateOptionsLayer(boolean hide) {
		rlOptions.setVisibility(hide ? View.GONE : View.VISIBLE);
		rlButtonOpen.setVisibility(hide ? View.VISIBLE : View.GONE);

		if (!hide) {
			HomeScreenMenuListViewAdapter adapter = (HomeScreenMenuListViewAdapter) lvOptions.getAdapter();
			
			// Finds the entry whose id is ID_OPTION_SAVE (2) and edits that bean in place, so
			// notifyDataSetChanged below redraws it with the new icon and title.
			Object object = adapter.getItemById(ID_OPTION_SAVE);
			if (object instanceof ItemBean && mItem instanceof TrackDisplay) {
				// A track playable offline shows the chosen icon with the release label; any other
				// track shows the grey save icon and label.
				if (((TrackDisplay) mItem).isPlayableOffline()) {
					((ItemBean) object).setImage(R.drawable.btn_play_save_chosen);
					((ItemBean) object).setTitle(getString(R.string.butRelease));
				} 
				else {
					((ItemBean) object).setImage(R.drawable.btn_play_save_grey);
					((ItemBean) object).setTitle(getString(R.string.butSave));
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
}
