/*
 * Builds the rows of a home screen list of inventory items, recycling each row view through a
 * ViewHolder stored as the view's tag. getView inflates the layout returned by
 * getLayoutIdToInflate, which subclasses override to swap the row design while keeping the same
 * binding path. Filling a row goes through the inherited bindItemToView, and is skipped while the
 * inherited container reports it is not added. The context and container passed to the constructor
 * are used by every getView call.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

public class HomeScreenListAdapter extends InventoryItemsBaseAdapter implements InventoryItemsContainer
{
	/**
	 * Returns the inherited items list itself rather than a copy, so changes made through it are
	 * seen by the adapter.
	 */
	@Override
	public ArrayList<Itemable> getAllItems()
	{
		return items;
	}

	/**
	 * Subclasses override this to change the row layout; a replacement layout must carry the view
	 * ids that getView looks up, or the matching holder fields end up null.
	 */
	protected int getLayoutIdToInflate()
	{
		return R.layout.v3_home_list_view_item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		ViewHolder holder = null;

		// Only a fresh view gets a new holder; a recycled convertView already carries one in its
		// tag.
		if (view == null)
		{
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(getLayoutIdToInflate(), null);
			holder.rlFrame = (RelativeLayout) view.findViewById(R.id.rl_front);
			holder.flImageZone = (FrameLayout) view.findViewById(R.id.frameImage);
			holder.imgAdvertisement = (ImageView) view.findViewById(R.id.home_list_view_ad);
			holder.imgIcon = (RemoteSourceImageView) view.findViewById(R.id.rowIcon);
			holder.imgBadgeNew = (ImageView) view.findViewById(R.id.badge_new);
			holder.progressWheel = (ProgressWheel) view.findViewById(R.id.caching_prgrBarWheel);
			// Padding on the progress wheel is set once, when the row is created, not on every
			// bind.
			holder.progressWheel.setPaddingLeft(10);
			holder.progressWheel.setPaddingRight(0);
			holder.imgStatusIcon = (ImageView) view.findViewById(R.id.track_status_icon);
			holder.title = (TextView) view.findViewById(R.id.home_grid_title);
			holder.subtitle1 = (TextView) view.findViewById(R.id.home_grid_subtitle1);
			holder.subtitle2 = (TextView) view.findViewById(R.id.home_grid_subtitle2);
			holder.subtitle_right = (TextView) view.findViewById(R.id.home_grid_subtitle_right);
			holder.imgbutPlay = (ImageView) view.findViewById(R.id.preview_button);
			holder.imgPlayMarker = (ImageView) view.findViewById(R.id.play_marker);
			holder.imgbutAddToPlaylist = (ImageButton) view.findViewById(R.id.btn_add_to_playlist);
			holder.imgbutRenamePlaylist = (ImageButton) view.findViewById(R.id.btn_rename_playlist);
			holder.imgbutFav = (ImageButton) view.findViewById(R.id.btn_fav);
			holder.imgbutShare = (ImageButton) view.findViewById(R.id.btn_share);
			holder.imgbutSave = (ImageButton) view.findViewById(R.id.btn_save);
			view.setTag(holder);
		}

		holder = (ViewHolder) view.getTag();

		// Position and owner are recorded before the attached check, so even an unbound row knows
		// its index.
		holder.index = position;
		holder.adapter = this;

		// While the container is not attached, the row is returned without binding and keeps
		// whatever an earlier bind put in it.
		if (!container.isAdded())
			return view;

		Itemable item = bindItemToView(position, holder);
		// An id of 0 marks a row for which bindItemToView returned no item.
		holder.id = item != null ? item.getPrimaryId() : 0;

		return view;
	}

	public static class ViewHolder extends InventoryItemsBaseAdapter.BaseViewHolder
	{
		public RelativeLayout rlFrame;
		public FrameLayout flImageZone;
		public TextView title;
		public TextView subtitle1;
		public TextView subtitle2;
		public TextView subtitle_right;
		public RemoteSourceImageView imgIcon;
		public ImageView imgbutPlay;
		public ImageView imgPlayMarker;
		public ImageButton imgbutAddToPlaylist;
		public ImageButton imgbutRenamePlaylist;
		public ImageButton imgbutFav;
		public ImageButton imgbutShare;
		public ImageButton imgbutSave;
		public ImageView imgBadgeNew;
		public ImageView imgAdvertisement;
		public ImageView imgStatusIcon;
		public ProgressWheel progressWheel;

		/**
		 * Starts at -1; nothing in this adapter changes it.
		 */
		public int version = -1;
		public InventoryItemsContainer adapter;
		public long id;
		public int index;
	}

	public HomeScreenListAdapter(Context context, InventoryItemsBaseAdapter.HomeScreenContainer container)
	{
		this.context = context;
		this.container = container;
	}
}
