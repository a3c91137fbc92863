/*
 * Lists the tracks of one playlist given to newInstance, under a header with its name, track count
 * and buttons to rename, share, save or release, and edit it. Edit mode hides the normal list and
 * shows a DragSortListView with its own adapter; drops and removals change that adapter and set
 * isChangedInEditMode, and Apply sends the edited list to PlaylistManager.changePlaylist. Apply
 * stays hidden until the edit adapter's fetch runnable calls onFetchCompleted, and after a real
 * change Apply and Cancel stay disabled until onActionPlaylistChanged re-enables them and leaves
 * edit mode. Playlist success and failure actions are added to the base class's refresh filter,
 * and each refresh re-reads the playlist instance so the header follows renames and count changes.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.TracksListAdapter;
import com.elveto.Jukebox_MnB_Prod.adapters.TracksOfPlaylistListAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.ContentsListViewFragment;
import com.elveto.Jukebox_MnB_Prod.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Playlist;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class PlaylistContentsListViewFragment extends ContentsListViewFragment implements InventoryFetcher {

	private static final String TAG = "PlaylistContentsListViewFragment";

	/**
	 * Set from the arguments in onAttach, and replaced in notifyDataSetChanged whenever a fresh
	 * PlaylistDisplay instance is returned.
	 */
	protected PlaylistDisplay parentItem;

	protected TextView tvTitle;
	protected TextView tvSubTitle;

	protected DragSortListView editListView;
	protected TracksListAdapter editAdapter;
	
	protected ImageButton btnRename;
	protected ImageButton butSave;
	protected ImageButton butShare;
	protected ImageButton butEdit;
	protected ImageButton butApply;
	protected ImageButton butCancel;

	protected LinearLayout llDefaultMode;
	protected LinearLayout llEditMode;

	/**
	 * Reset to false on entering edit mode and set true by any real drop or removal;
	 * onApplyChanges uses it to decide whether to call changePlaylist.
	 */
	protected boolean isChangedInEditMode = false;

	/*
	 * Returns the playlist shown by this fragment
	 */
	@Override
	public Itemable getParentItem() {
		return parentItem;
	}

	public static PlaylistContentsListViewFragment newInstance(PlaylistDisplay parent_item) {
		PlaylistContentsListViewFragment f = new PlaylistContentsListViewFragment();
		Bundle args = new Bundle();
		// The key must match the one read in onAttach.
		args.putParcelable("PARENT_ITEM", parent_item);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Read on every attach, so a recreated fragment gets the playlist back from its retained
		// arguments.
		parentItem = (PlaylistDisplay) getArguments().getParcelable("PARENT_ITEM");
	}

	@Override
	protected ContentsListAdapter createListAdapter() {
		// The normal list shows covers only; the edit adapter adds FLAG_EDIT and a completion
		// runnable.
		return new TracksOfPlaylistListAdapter(getActivity(), this, listener, this, mImageWorker, mAdvImageWorker, TracksListAdapter.FLAG_COVER);
	}

	protected TracksListAdapter createDraggingListAdapter() {
		// The runnable runs when this adapter finishes fetching, which makes the hidden Apply
		// button visible again.
		return new TracksOfPlaylistListAdapter(getActivity(), this, listener, this, mImageWorker, mAdvImageWorker, TracksListAdapter.FLAG_COVER | TracksListAdapter.FLAG_EDIT, new Runnable() {

			@Override
			public void run() {
				onFetchCompleted();
			}
			
		});
	}

	/*
	 * Recreates the adapter of the dragging listview
	 */
	protected void refreshDraggingListView() {
		// Does nothing until onActivityCreated has found the edit list; otherwise each call builds
		// a new adapter, so unapplied reorders in the old one are dropped.
		if (editListView == null) return;
		editAdapter = createDraggingListAdapter();
		editListView.setAdapter(editAdapter);
	}

	/*
	 * Returns the playlist name as title
	 */
	@Override
	public String getTitle() {
		return parentItem.getName();
	}

	/**
	 * Queries all tracks of the given playlist
	 */
	@Override
	public ArrayList<Itemable> fetchItems() {
		// The tracks come from queryManager for the current parentItem, which notifyDataSetChanged
		// may have replaced with a newer instance.
		return queryManager.getListOfTracksDisplayByPlaylist(parentItem);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ViewGroup header = (ViewGroup) getView().findViewById(R.id.top_panel);
		initClickablePanel(header);

		tvTitle = (TextView) getView().findViewById(R.id.folderTitle);
		tvTitle.setText(parentItem.getName());

		tvSubTitle = (TextView) getView().findViewById(R.id.folderSubtitle);
		// For a total count of 12 the subtitle reads "12" followed by a space and the songs text.
		tvSubTitle.setText(String.valueOf(parentItem.getTotalCount()) + " " + getResources().getString(R.string.songs_text));

		editListView = (DragSortListView) getView().findViewById(R.id.edit_contents_list_view);
		editListView.setDropListener(onDrop);
		editListView.setRemoveListener(onRemove);
		editListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// The edit adapter is also created here, and it is rebuilt on every switch into edit mode.
		refreshDraggingListView();
		
		/* Init on-screen buttons */
		butSave = (ImageButton) getView().findViewById(R.id.btn_save_playlist);
		butSave.setOnClickListener(this);
		
		btnRename = (ImageButton) getView().findViewById(R.id.btn_rename_playlist);
		btnRename.setOnClickListener(this);

		butEdit = (ImageButton) getView().findViewById(R.id.btn_edit_playlist);
		butEdit.setOnClickListener(this);
		
		butShare = (ImageButton) getView().findViewById(R.id.btn_share_playlist);
		butShare.setOnClickListener(this);

		butApply = (ImageButton) getView().findViewById(R.id.btn_apply_playlist);
		butApply.setOnClickListener(this);
		
		butCancel = (ImageButton) getView().findViewById(R.id.btn_cancel_edit_playlist);
		butCancel.setOnClickListener(this);

		llEditMode = (LinearLayout) getView().findViewById(R.id.panel_apply_cancel_edit_playlist);
		llDefaultMode = (LinearLayout) getView().findViewById(R.id.panel_default_options_playlist);
		
		// The save button's look follows isSaved and is reapplied after each refresh in
		// notifyDataSetChanged.
		ContextUtils.applyImageButtonSaveState(butSave, parentItem.isSaved(), getResources());
	}
	
	@Override
	protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter) {
		// The base class may return null, in which case a new filter is made so the playlist
		// actions can still be added.
		filter = super.fillNotifyDataSetChangedFilter(filter);
		if (filter == null)
			filter = new IntentFilter();
	
		// Both success and failure actions are registered, so the list refreshes whatever the
		// result of a playlist operation.
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_ADD_SUCCESSFUL.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CHANGE_SUCCESSFUL.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CREATE_SUCCESSFUL.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_DELETE_SUCCESSFUL.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_REMOVE_SUCCESSFUL.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_ADD_FAILED.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CHANGE_FAILED.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CREATE_FAILED.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_DELETE_FAILED.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_REMOVE_FAILED.second);
		
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_RENAME_SUCCESSFUL.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_RENAME_FAILED.second);
		
		return filter;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_rename_playlist:
				renamePlaylist(parentItem);
				break;
			case R.id.btn_edit_playlist:
				onSwitchToEditMode();
				break;
			case R.id.btn_share_playlist:
				listener.onInventoryItemRequestToShare(parentItem);
				break;
			case R.id.btn_save_playlist:
				// The same button saves an unsaved playlist and releases a saved one.
				if (parentItem.isSaved()) listener.onInventoryItemRequestToRelease(parentItem);
				else listener.onInventoryItemRequestToSave(parentItem);
				break;
			case R.id.btn_apply_playlist:
				onApplyChanges();
				break;
			case R.id.btn_cancel_edit_playlist:
				onCancelEditMode();
				break;
			default:
				// Ids this fragment does not handle go to the base class.
				super.onClick(v);
				break;
		}
	}
	
	
	/*
	 * Switches to edit mode
	 */
	protected void onSwitchToEditMode() {
		//Hide Apply button until the fetch is completed
		butApply.setVisibility(View.INVISIBLE);
		// A new adapter per edit session makes the editable list start from the current playlist
		// contents.
		refreshDraggingListView();
		setEditMode(true);
	}
	/*
	 * Called when the dragging adapter has finished fetching
	 */
	protected void onFetchCompleted() {
		butApply.setVisibility(View.VISIBLE);
		// Clearing the runnable makes the completion callback one-shot, so later fetches by the
		// same adapter do not call back here.
		if (editAdapter != null) editAdapter.setRunnableOnFetchCompleted(null);
	}
	
	protected void setEditMode(boolean editMode) {
		int editVisibility = editMode ? View.VISIBLE : View.GONE;
		int defaultVisibility = editMode ? View.GONE : View.VISIBLE;
		
		swipeListView.setVisibility(defaultVisibility);
		editListView.setVisibility(editVisibility);
		butSave.setVisibility(defaultVisibility);
		butEdit.setVisibility(defaultVisibility);
		
		llEditMode.setVisibility(editVisibility);
		llDefaultMode.setVisibility(defaultVisibility);
		
		// Only entering edit mode clears the flag; leaving it keeps the value.
		if (editMode) isChangedInEditMode = false;
	}
	
	/*
	 * Switches back to default mode without applying the changes
	 */
	protected void onCancelEditMode() {
		// Clearing the runnable means a fetch that finishes after cancelling no longer calls
		// onFetchCompleted.
		if (editAdapter != null) editAdapter.setRunnableOnFetchCompleted(null);
		setEditMode(false);
	}
	
	/*
	 * Applies the edited order to the playlist, or switches back to default mode if nothing changed
	 */
	protected void onApplyChanges() {
		// Without an edit adapter there is nothing to apply, and the fragment stays in edit mode.
		if (editAdapter == null) return;
		
		if (isChangedInEditMode) {
			/* Changes the playlist with reordered tracks */
			ArrayList<Itemable> tracks = editAdapter.getItems();
			// The edit adapter holds the order after drags and removals, and that whole list is
			// sent as the playlist's new contents.
			PlaylistManager.getInstance().changePlaylist(tracks, parentItem);
			
			/* Disable the buttons until the playlist change is reported */
			butApply.setEnabled(false);
			butCancel.setEnabled(false);
		} else {
			// With no change the manager is not called, and edit mode is left through the same
			// path a reported change takes.
			onActionPlaylistChanged(true);
		}
	}
	
	@Override
	protected void onActionPlaylistChanged(boolean refresh) {
		super.onActionPlaylistChanged(refresh);
		// The base class may call this before onActivityCreated has found the buttons; in that
		// case only the base handling runs.
		if (butApply == null || butCancel == null) return;
		
		butApply.setEnabled(true);
		butCancel.setEnabled(true);
		setEditMode(false);
	}
	
	/*
	 * Displays a success message for successful playlist actions
	 */
	@Override
	protected void onBroadcastActionReceived(String action) {
		// Only a successful track removal shows a toast here; every other action is ignored.
		if (TextUtils.isEmpty(action)) return;
		if (action.equals(PlaylistManager.PlaylistMessages.ACTION_REMOVE_SUCCESSFUL.second)) {
			ToastManager.getInstance().displayShortToastMessage(R.string.remove_track_from_playlist_success);
		}
	}
	
	@Override
	protected void onBroadcastActionReceived(String action, String playlistName, int result) {
		if (TextUtils.isEmpty(action)) return;
		if (action.equals(PlaylistManager.PlaylistMessages.ACTION_RENAME_SUCCESSFUL.second)) {
			// The success message is formatted with the playlist name taken from the broadcast.
			ToastManager.getInstance().displayToastMessage(getString(R.string.rename_playlist_success, playlistName));
		}
	}
	
	@Override
	protected void onBroadcastActionReceived(String action, Object data, int result) {
		if (TextUtils.isEmpty(action)) return;
		
		// The change-success toast needs the PlaylistDisplay carried in the data to show its name;
		// other data types show nothing.
		if (data instanceof PlaylistDisplay) {
			if (action.equals(PlaylistManager.PlaylistMessages.ACTION_CHANGE_SUCCESSFUL.second)) {
				ToastManager.getInstance().displayToastMessage(getString(R.string.playlist_change_success, ((PlaylistDisplay) data).getName()));
			}
		}
	}
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, Itemable item) {
		MenuItem removeItem = menu.findItem(R.id.action_remove_from_playlist);
		// The remove entry is shown only when the menu has one and the item is not a Playlist.
		if (removeItem != null && !(item instanceof Playlist))
		    removeItem.setVisible(true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_remove_from_playlist) {
            int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		    // The position from the context menu info indexes the main adapter, not the edit
		    // adapter.
		    Itemable itemByContext = (Itemable) adapter.getArrayListItem(pos);
		    if (itemByContext instanceof Track) {
		    	// The row is removed from the adapter before the playlist removal is requested, so
		    	// the list changes at once without waiting for the broadcast.
		    	adapter.remove(pos);
			    removeFromPlaylist(parentItem, pos);
		    }
		}
		// The base class is called even after the remove entry has been handled here.
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
		// When no PlaylistDisplay comes back, the old instance stays and is still used for the
		// save button below.
		Itemable item = refreshParentItemInstance();
		if (item != null && item instanceof PlaylistDisplay) {
			parentItem = (PlaylistDisplay) item;
			tvTitle.setText(parentItem.getName());
			listener.setTitle(parentItem.getName());
			
			tvSubTitle.setText(String.valueOf(parentItem.getTotalCount()) + " " + getResources().getString(R.string.songs_text));
		}
		
		ContextUtils.applyImageButtonSaveState(butSave, parentItem.isSaved(), getResources());
	}

	/*
	 * Drop listener for List editing Draggable
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (editListView == null || editAdapter == null) return;
			// Dropping from 2 to 0 takes the item at index 2 out and inserts it at index 0;
			// dropping at its own position changes nothing and leaves the flag unset.
			if (from != to) {
				Itemable item = (Itemable) editAdapter.getItem(from);
				editAdapter.remove(item);
				editAdapter.insert(item, to);
				isChangedInEditMode = true;
			}
		}
	};
	/*
	 * Removal listener for List editing Draggable
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			if (editListView == null || editAdapter == null) return;
			// The item is removed by reference after being looked up at the removed position.
			Itemable item = (Itemable) editAdapter.getItem(which);
			editAdapter.remove(item);
			isChangedInEditMode = true;
		}
	};

	@Override
	protected int getFragmentLayoutId() {
		// This layout must contain every id that onActivityCreated looks up, including the edit
		// list and both button panels.
		return R.layout.v3_contents_playlist;
	}

	@Override
	protected String getTagString() {
		return TAG;
	}

}
