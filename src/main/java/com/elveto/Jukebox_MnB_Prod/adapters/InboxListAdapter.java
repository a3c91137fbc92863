/*
 * Lists inbox messages through the home screen binding path, but with its own row layout, holder
 * and getView. Each row's remove image has this adapter as click listener; onClick deletes the
 * Message found in the clicked view's tag, provided the device is online, and then informs
 * InboxManager. After the inherited fetch handling finishes, an optional callback given to the
 * constructor runs. The edit and loading flags are only stored here and exposed through their
 * accessors.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;
import com.elveto.playanywhere_backend_v3.managers.InboxManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;

public class InboxListAdapter extends HomeScreenListAdapter implements View.OnClickListener
{
	/**
	 * May be null; onFetchCompleted then skips it.
	 */
	protected Runnable runnableOnFetchCompleted;
	protected boolean editMode = false;
	protected boolean loading = false;

	@Override
	protected int getLayoutIdToInflate()
	{
		return R.layout.v3_home_message_list_view_item;
	}
	
	public void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
	}

	public boolean isEditMode()
	{
		return editMode;
	}
	
	public void setLoading(boolean loading)
	{
		this.loading = loading;
	}

	public boolean isLoading()
	{
		return loading;
	}
	
	public InboxListAdapter(Context context, InventoryItemsBaseAdapter.HomeScreenContainer container, Runnable onFetchCompletedCallback)
	{
		super(context, container);
		
		runnableOnFetchCompleted = onFetchCompletedCallback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		ViewHolder holder = null;

		if (view == null)
		{
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(getLayoutIdToInflate(), null);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
			holder.timestamp = (TextView) view.findViewById(R.id.timestamp);
			holder.rlBack = (RelativeLayout) view.findViewById(R.id.rl_back);
			holder.rlFront = (RelativeLayout) view.findViewById(R.id.rl_front);

			holder.imgIcon = (RemoteSourceImageView) view.findViewById(R.id.rowIcon);
			holder.flBadgeNew = (FrameLayout) view.findViewById(R.id.frameBadgeNew);
			holder.imgArrow = (ImageView) view.findViewById(R.id.preview_button);
			holder.imgRemove = (ImageView) view.findViewById(R.id.remove_button);
			// The listener is attached once, at inflation, so recycled rows keep it; which message
			// a click removes depends on the tag the image carries at click time.
			holder.imgRemove.setClickable(true);
			holder.imgRemove.setOnClickListener(this);
			holder.prgrLoading = (ProgressBar) view.findViewById(R.id.progress_more_items);
			holder.txtLoading = (TextView) view.findViewById(R.id.btn_more_items);
			
			view.setTag(holder);
		}

		holder = (ViewHolder) view.getTag();
		// A recycled view whose tag holds no holder is handed back unchanged instead of failing on
		// the field writes below.
		if (holder == null)
			return view;
		
		holder.index = position;
		holder.adapter = this;
	
		// As in the parent, an unattached container leaves the row unbound but still indexed.
		if (!container.isAdded())
			return view;

		Itemable item = bindItemToView(position, holder);
		holder.id = item != null ? item.getPrimaryId() : 0;

		return view;
	}

	public static class ViewHolder extends InventoryItemsBaseAdapter.BaseViewHolder
	{
		public RelativeLayout rlFront;
		public RelativeLayout rlBack;
		public FrameLayout flBadgeNew;
		public TextView title;
		public TextView subtitle;
		public TextView timestamp;
		public RemoteSourceImageView imgIcon;
		public ImageView imgArrow;
		public ImageView imgRemove;
		public ProgressBar prgrLoading;
		public TextView txtLoading;
		
		public int version = -1;
		public InventoryItemsContainer adapter;
		public long id;
		public int index;
	}

	@Override
	public void onClick(View clickedView)
	{
		// Clicks on anything other than an image, or on an image whose tag is not a Message, are
		// ignored.
		if (clickedView instanceof ImageView)
		{
			Object tag = clickedView.getTag();
			if (tag instanceof Message)
			{
				// The offline check comes first, so nothing is deleted locally when the toast is
				// shown.
				if (!Utils.isDeviceOnline())
				{
					ToastManager.getInstance().displayShortToastMessage(R.string.offline_operation);
					return;
				}

				// Deletes from the database, redraws the list, then tells InboxManager, passing
				// the message wrapped in a list.
				DatabaseManager.getInstance().delete((Message) tag);
				notifyDataSetChanged();
				InboxManager.getInstance().onMessageDeleted(Utils.toArrayList((Message) tag));
			}
		}
	}
	
	@Override
	protected void onFetchCompleted(boolean bFullRefresh)
	{
		// The base handling runs before the callback, so the callback sees the state the base
		// fetch left behind.
		super.onFetchCompleted(bFullRefresh);
		
		if(runnableOnFetchCompleted != null)
			runnableOnFetchCompleted.run();		
	}	
}
