/*
 * A home screen list that plugs the inbox into ListViewFragment. When the activity is created it
 * asks InboxManager to read the inbox, and the rows themselves come from queryManager through
 * fetchItems. The notify filter adds InboxManager's read and delete refresh actions, so those
 * messages reach the base class's data-set-change handling. bindItemToView fills each
 * InboxListAdapter row from its Message and wires the row's "more" link to fetch the next page.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenListAdapter;
import com.elveto.Jukebox_MnB_Prod.adapters.InboxListAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.ListViewFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.InboxManager;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

/**
 * The inbox (nav item 10): the messages in sequence order, read again from the server when it opens,
 * each with a remove button (online only), and a "more" row while later pages exist; a tap opens
 * the message through the listener.
 */
public class HomeScreenInboxListFragment extends ListViewFragment
{
    @Override
    protected HomeScreenListAdapter createListAdapter()
    {
        // Hands this fragment to the adapter as its container, replacing the base class's default
        // HomeScreenListAdapter.
        return new InboxListAdapter(getActivity(), this, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Called after super, so the list view and adapter already exist when the server read is
        // requested; the read is requested on every activity creation.
        InboxManager.getInstance().readInbox();
    }

    @Override
    public ArrayList<Itemable> fetchItems()
    {
        // Both arguments are -1; the list returned by queryManager is handed back as it is.
        return queryManager.getListOfMessageOrderbySequence(-1, -1);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Either the state bean or its nav item may be null; the title then stays as it was.
        AppThemeManager.NavItem navItem = mStateItemBean != null ? mStateItemBean.getNavItem() : null;
        // An empty default text also leaves the current title alone.
        if (navItem != null && !TextUtils.isEmpty(navItem.text_default))
            listener.setTitle(navItem.text_default);
    }

    @Override
    protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter)
    {
        // A null filter is replaced by a new one, so the returned filter always holds the two
        // inbox actions.
        filter = filter != null ? filter : new IntentFilter();
        filter.addAction(InboxManager.InboxMessages.MESSAGE_READ_INBOX_REFRESH.second);
        filter.addAction(InboxManager.InboxMessages.MESSAGE_DELETE_INBOX_REFRESH.second);
        return filter;
    }

    @Override
    public void bindItemToView(Itemable item, InventoryItemsBaseAdapter.BaseViewHolder baseViewHolder)
    {
        // Items that are not messages, and holders from another adapter, are left untouched.
        if (!(item instanceof Message) || !(baseViewHolder instanceof InboxListAdapter.ViewHolder))
            return;
        Message message = (Message) item;
        InboxListAdapter.ViewHolder holder = (InboxListAdapter.ViewHolder) baseViewHolder;
        holder.title.setText(message.getName());
        holder.subtitle.setText(message.getDescription());
        // Shows only the date, in the device's short date format.
        holder.timestamp.setText(DateFormat.getDateFormat(getActivity()).format(message.getDate()));
        holder.flBadgeNew.setVisibility(message.isNew() ? View.VISIBLE : View.GONE);
        // The loading link appears only on the last row, and only while the last page is missing.
        // With 20 rows, index 19 shows it if containsLastPage() is false; rows 0 to 18 never show
        // it.
        boolean more = holder.index == adapter.getCount() - 1 && !InboxManager.getInstance().containsLastPage();
        holder.txtLoading.setVisibility(more ? View.VISIBLE : View.GONE);
        // The listener is set on every bind, even when the link is hidden; a tap asks InboxManager
        // for the next page.
        holder.txtLoading.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InboxManager.getInstance().readNextPage();
            }
        });
        // The remove button carries its message as the tag, so whatever handles its click can tell
        // which message the row shows.
        holder.imgRemove.setTag(message);
    }

    @Override
    public int getNullItemsCount()
    {
        return 0;
    }
}
