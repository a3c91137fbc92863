/*
 * Drives the navigation drawer: a ListView of normal entries plus a LinearLayout panel of locked
 * entries, both built from StateItemBean objects. A fixed list built by prepareArrayList fills the
 * adapter first, then refreshContents reads counts from QueryManager and rebuilds the beans from
 * AppThemeManager's locked and normal nav bars. updateVisibility turns those counts into each
 * bean's state: 0 hides it, -1 shows it with no count, and a positive value is the count to show.
 * mapBeans holds the latest bean for each nav id and is shared by the lookup and state helpers.
 * Clicks try onActionButton first and fall back to the click listener, then re-highlight the
 * active item.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenMenuListViewAdapter;
import com.elveto.Jukebox_MnB_Prod.adapters.NavListAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.LayoutBaseViewFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.InboxManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.ItemBean;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.FragmentsStateListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This fragment displays the navigation items.  These items are interpreted from
 * "StateItemBean" objects whose state it updates.
 * 
 * Locked items are shown in a separate panel, each followed by a delimiter;
 * the normal items are shown in the list view.
 */
public class NavListViewFragment extends LayoutBaseViewFragment{

	private static final String TAG = "NavListViewFragment";
	
	/**
	 * Returns null until onCreateView has run.
	 */
	public ListView getListView()
	{
		return listView;
	}
	
	
	public interface ListViewCreatedListener 
	{
		public void onListViewCreatedListener();
	}
	
	/**
	 * Notified once, at the end of onActivityCreated.
	 */
	private ListViewCreatedListener listener;
	private ListView listView;
	/**
	 * May be null. refreshContents and updateActiveItemSelection check it before use.
	 */
	private OnInventoryItemViewClickListener clickListener;
	private NavListAdapter adapter;
	private FragmentsStateListener fragmentsStateListener;
	private LayoutInflater layoutInflater;
	/**
	 * Resolved in onActivityCreated and reused when binding each locked item view.
	 */
	private int colorText;
	/**
	 * Cleared and refilled on each refresh in which the theme returns a locked list.
	 */
	private LinearLayout llLockedItemsPanel;
	
	/**
	 * Call this before the fragment is attached, or the attach notification and the list-created
	 * callback are never delivered.
	 */
	public void setListeners(ListViewCreatedListener listener,
			OnInventoryItemViewClickListener clickListener,
			FragmentsStateListener fragmentlistener)
	{
		this.listener = listener;
		this.clickListener = clickListener;
		this.fragmentsStateListener = fragmentlistener;
	}
	
	@Override
	protected void notifyDataSetChanged()
	{
		// Any base-class data-change notification rebuilds the whole drawer.
		refreshContents();
	}
	
	@Override
	protected void notifyOnDownloadUpdate()
	{
		
	}
	
	@Override
	protected boolean notifyOnDownloadUpdate(Itemable downloadItem)
	{
		// Returns false for every download item.
		return false;
	}
	
	@Override
	public InventoryItemsBaseAdapter getAdapter()
	{
		// Returns null for the base-class adapter; the NavListAdapter is reached through
		// listView.getAdapter() instead.
		return null;
	}

	@Override
	protected String getTagString()
	{
		return TAG;
	}
	
	@Override
	public Itemable getParentItem()
	{
		return null;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View ret = inflater.inflate(R.layout.v3_nav_panel, container, false);
		
		listView = (ListView) ret.findViewById(R.id.left_drawer);
		llLockedItemsPanel = (LinearLayout) ret.findViewById(R.id.locked_items);
		
		return ret;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The inflater and colour must be set before refreshContents, which uses them to build the
		// locked item views.
		layoutInflater = LayoutInflater.from(getActivity());
		colorText = getResources().getColor(R.color.activity_homepage_list_text_color_menu);
		// Builds the fixed starting list and registers each bean in mapBeans under its numeric id
		// as a string.
		ArrayList<Object> navItems = prepareArrayList();
		resetStatesToDefaultValues();
		// The adapter must exist before refreshContents, because refreshContents and
		// updateActiveItemSelection cast listView.getAdapter() to NavListAdapter.
		adapter = new NavListAdapter(getActivity(), navItems,
				getResources().getColor(R.color.activity_homepage_list_text_color_menu),
				0);

	    // Set the adapter for the list view
	    listView.setAdapter(adapter);
	    
	    // Set the list's click listener
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A StateItemBean is offered to onActionButton first. A true result means the item
				// ran an action such as a link or web view, so no navigation selection is made.
				ItemBean item = (ItemBean) adapter.getItem(position);
				if(item instanceof StateItemBean){
					if(onActionButton(NavListViewFragment.this.getActivity(), (StateItemBean) item, true)){
						return;
					}
				}
				// Passes the adapter position, which reflects only the visible items the adapter
				// currently holds.
				clickListener.onLeftMenuItemClicked(position, false);
				updateActiveItemSelection();
			}
	    });
	    
		// The first refresh replaces the fixed list with the theme's visible nav items, if there
		// are any.
		refreshContents();
		// Let the listener know that the list view has been created
		if(listener != null)
		{
			listener.onListViewCreatedListener();
		}
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Fires only when setListeners ran before attachment.
		if(fragmentsStateListener != null)
		{
			fragmentsStateListener.onFragmentAttached(this);
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		if(fragmentsStateListener != null)
		{
			fragmentsStateListener.onFragmentDetached(this);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes on every resume, so counts changed while paused are shown.
		refreshContents();
		
	}
	
	public ArrayList<Object> prepareArrayList() 
	{		
		// The order of the calls below is the display order of the starting list.
		ArrayList<Object> navItems = new ArrayList<Object>();
		
		AddObjectToList(R.drawable.nav_icon_favorites_off,
					getString(R.string.getting_started_tab),
					16L,
					navItems);

		AddObjectToList(R.drawable.nav_icon_playlists_off,
					getString(R.string.playlists_tab),
					27L,
					navItems);
		
		AddObjectToList(R.drawable.nav_icon_albums_off,
					getString(R.string.albums_text),
					28L,
					navItems);
		
		AddObjectToList(R.drawable.nav_icon_songs_off,
					getString(R.string.songs_text),
					29L,
					navItems);

		AddObjectToList(R.drawable.nav_icon_artists_off,
					getString(R.string.artists_text),
					30L,
					navItems);

		AddObjectToList(R.drawable.nav_icon_genre_off,
				getString(R.string.genres_text),
				32L,
				navItems);
		
		AddObjectToList(R.drawable.nav_icon_saved_off,
					getString(R.string.saved_songs_text),
					31L,
					navItems);

		AddObjectToList(R.drawable.nav_icon_locator_off,
					getString(R.string.store_locator_text),
					26L,
					navItems);
		
		AddObjectToList(R.drawable.nav_icon_bonus_off,
					getString(R.string.add_content_tab),
					15L,
					navItems);

		
		return navItems;
	}
	
	/**
	 * Later puts for the same key replace earlier ones, so the map points at the beans of the
	 * latest refresh. Entries are never removed.
	 */
	private HashMap<String, StateItemBean> mapBeans = new HashMap<String, StateItemBean>();
	
	public void AddObjectToList(int image, String title, long id, ArrayList<Object> in_arrList) 
	{
		StateItemBean newStateItemBean = new StateItemBean();
		newStateItemBean.setImage(image);
		newStateItemBean.setTitle(title);
		newStateItemBean.setID(id);
		
		// The key is the decimal id, for example "27" for the playlists entry.
		mapBeans.put(String.valueOf(id), newStateItemBean);
		
		in_arrList.add(newStateItemBean);
	}
	
	private int getPositionById(int id,ListAdapter adapter)
	{
		int count = 0;
		for(int i = 0 ; i < adapter.getCount() ; i++)
		{
			Object obj = adapter.getItem(i);
			// Hidden state beans are not counted
			
			if(obj instanceof StateItemBean)
			{
				StateItemBean bean = (StateItemBean)obj ;
				if(bean.getState() == 0)
				{
					continue;
				}
				else
				{
					if(bean.getID() == id)
					{
						return count;
					}
					
				}
			}
			count++;
		}
		return 0;
	}	
	
	// This function doesn't update any other information except the state
	private void changeBeanState(String navItemId ,int state)
	{
		// An unknown id is ignored.
		StateItemBean stateItemBean = mapBeans.get(navItemId);
		if(stateItemBean == null)
		{
			return;
		}
		stateItemBean.setState(state);
	}
	
	/**
	 * Looks up the nav item by type id, then its bean, and sets only the badge flags. It does
	 * nothing if either lookup fails, and it does not notify the adapter.
	 */
	private void changeRootBeanState(int type , boolean hasExtra ,boolean isNew)
	{

		AppThemeManager.NavItem navItem  = AppThemeManager.getInstance().findNavItemByTypeId(type);
		if(navItem == null)
		{
			return;
		}
		
		StateItemBean stateItemBean = mapBeans.get(navItem.navItemId);
		if(stateItemBean == null)
		{
			return;
		}
		
		stateItemBean.setHasExtra(hasExtra);
		stateItemBean.setIsNew(isNew);
	}
	
	@Override
	protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter)
	{
		// Accepts null and creates a filter. Otherwise it adds to and returns the same filter.
		if(filter == null)
		{
			filter = new IntentFilter();
		}
		
		 filter.addAction(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
		 filter.addAction(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_INIT.second);
		 filter.addAction(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_REFRESH.second);
		 filter.addAction(InboxManager.InboxMessages.MESSAGE_READ_INBOX_REFRESH.second);
		 filter.addAction(InboxManager.InboxMessages.MESSAGE_TAB_BADGE_CHANGED.second);
		 filter.addAction(InboxManager.InboxMessages.MESSAGE_DELETE_INBOX_REFRESH.second);
		 
		 
		return filter;
	}
	
	@Override
	protected IntentFilter fillNotifyOnDownloadUpdateFilter(IntentFilter filter)
	{
		if(filter == null)
		{
			filter = new IntentFilter();
		}
		return filter;
	}
	
	
	/**
	 * Updates only the entry whose type id is 31, the id updateVisibility counts with the saved
	 * total. This is a lighter path than a full refresh.
	 */
	public void refreshSavedContents() 
	{
		if(!isAdded())
		{
			return;
		}
		AppThemeManager.NavItem navItem  = AppThemeManager.getInstance().findNavItemByTypeId(31);
		if(navItem == null)
		{
			return;
		}
		
		StateItemBean stateItemBean = mapBeans.get(navItem.navItemId);
		if(stateItemBean == null)
		{
			return;
		}
		
		// A hidden entry (state 0) is left hidden, so this path never reveals it.
		if(stateItemBean.getState() != 0)
		{
			int savedSongsIcon = queryManager.getNumberOfTracksDisplay(new int[]{1,2});
			
			// Unlike updateVisibility, this ignores shouldDisplayIfEmpty. Zero saved tracks
			// becomes -1, so the entry stays visible without a count.
			if(savedSongsIcon <= 0)
			{
				savedSongsIcon = -1;
			}
			
			changeBeanState(navItem.navItemId,savedSongsIcon);
			// Notifying the adapter and invalidating the views makes the new count redraw right
			// away.
			NavListAdapter navListAdapter = (NavListAdapter)listView.getAdapter();
			navListAdapter.notifyDataSetChanged();
			listView.invalidateViews();
		}
	}
	
	private void refreshContents()
	{
		// Skipped while the fragment is not added, since getActivity and the views may be unusable
		// then.
		if(!isAdded())
		{
			return;
		}
		FragmentActivity activity = getActivity();
		QueryManager queryman = QueryManager.getInstance();
    	// Every count is read once and shared by the locked and normal passes, so both use the
    	// same snapshot.
    	int albumCount = queryman.getCountOfAlbumsDisplay();
    	int artistCount = queryman.getNumberOfArtistDisplay();
    	int genreCount = queryman.getNumberOfGenresDisplay();
    	int playlistCount = queryman.getNumberOfPlaylistDisplay();
    	int songCount = queryman.getNumberOfTracksDisplay(new int[]{1,2});
    	int totalTracks = queryman.getNumberOfTracksDisplay(null);
    	ArrayList<Itemable> items = queryman.getListOfMessageOrderbySequence(-1, -1);
    	// The inbox count is the number of messages returned, or 0 when the query gives null.
    	int inboxcount = items != null?items.size():0;
    	
    	ArrayList<AppThemeManager.NavItem> listNavItems = AppThemeManager.getInstance().getLockedNavBar();
    	
    	// When the theme returns no locked list, the views already in the panel are kept.
    	if(listNavItems != null)
    	{
    		llLockedItemsPanel.removeAllViews();
    		
    		for(AppThemeManager.NavItem navItem : listNavItems)
    		{
    			// Creates a fresh bean and registers it and its children in mapBeans, replacing
    			// the previous beans.
    			StateItemBean stateItemBean = populateNewStateItemBean(navItem);
		    	 updateVisibility(stateItemBean,totalTracks,playlistCount, artistCount
						, albumCount, genreCount,songCount, 
				    			inboxcount);
		    		
				// Only visible locked items get a view.
				if(stateItemBean.getState() != 0){
					
					View view = layoutInflater.inflate(R.layout.v3_menulistview_item, null);
					if(view != null){
						HomeScreenMenuListViewAdapter.ViewHolder viewHolder = NavListAdapter.createViewHolderForView(view);
						if(viewHolder != null){
							 // Stores the bean on the holder so updateActiveItemSelection can
							 // rebind this view later.
							 viewHolder.extData = stateItemBean;
							 // An item is highlighted when the active nav id starts with its id.
							 // For example, an active id "ab" highlights an item "a".
							 NavListAdapter.bindView(viewHolder, view,
									 stateItemBean ,
									 activity ,
									 colorText ,
									 layoutInflater ,
									 clickListener != null && clickListener.getActiveStateItemBeanNavId().startsWith(stateItemBean.getNavItemId()));
							 
								view.setClickable(true);
								  view.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// Uses the same order as the list click: an action
											// runs first, otherwise the item is selected.
											if(!onActionButton(getActivity(), stateItemBean, true)){
												if(clickListener != null){
													clickListener.selectNavigationItem(stateItemBean, false, false,true);
													updateActiveItemSelection();
												}
											}
										}
									});
							llLockedItemsPanel.addView(view);
							
							// A delimiter follows every locked item, including the last one.
							View delimiterView = layoutInflater.inflate(R.layout.v3_delimiter, null);
							if(delimiterView != null){
								llLockedItemsPanel.addView(delimiterView);
							}
						}
						
					}
				}
    		}
    	
    	}
    	
    	
    	ArrayList<Object> navItems = new ArrayList<Object>();
    	AppThemeManager.NavItem navItem = null;
    	StateItemBean stateItemBean = null ;
    	
    	// Built from each visible item's key (title, count and child keys). For example, a title
    	// "Albums" with 12 albums adds "Albums12". The key changes whenever a visible title or
    	// count changes.
    	StringBuilder navItemsKey = new StringBuilder();
    	
    	listNavItems = AppThemeManager.getInstance().getNormalNavBar();
    	if(listNavItems != null)
    	{
    		for(int i = 0 ; i < listNavItems.size() ; i++)
    		{
    			navItem = listNavItems.get(i);
    			stateItemBean = populateNewStateItemBean(navItem);
    			 
    			 String itemKey = updateVisibility(stateItemBean,totalTracks,
    					 playlistCount,artistCount,albumCount,genreCount,songCount,
    					 			inboxcount);
    			
    		 	// Hidden items are left out of both the list and the key.
    		 	if(stateItemBean.getState() == 0)
    		 	{
    		 		continue;
    		 	}
    		 	navItems.add(stateItemBean);
    		 	navItemsKey.append(itemKey);
    		}
    	}
    	
    	// Runs after the beans are rebuilt, so the badge flags land on the current bean. hasExtra
    	// is true when the inbox does not hold its last page.
    	changeRootBeanState(10, !InboxManager.getInstance().containsLastPage(), 
    			InboxManager.getInstance().showNewBadge());
		
    	
    	NavListAdapter navListAdapter = (NavListAdapter)listView.getAdapter();
    	
    	// When no normal item is visible, the adapter keeps its previous contents and the views
    	// are only redrawn.
    	if(!navItems.isEmpty())
    	{
    		navListAdapter.updateContents(navItems,navItemsKey.toString());
    		navListAdapter.notifyDataSetChanged();
    		if(clickListener != null)
    		{
    			final StateItemBean activeStateItemBean = getMappedBean(clickListener.getActiveStateItemBeanNavId());
    			// If the active item is no longer mapped or is now hidden, the listener falls back
    			// to the landing item. Otherwise the existing selection is re-highlighted.
    			if(activeStateItemBean == null || activeStateItemBean.getState() == 0)
    			{
    				clickListener.activateLandingNavItem();
    			}
    			else
    			{
    				updateActiveItemSelection();
    			}
    		}
    	}
    	else
    	{
    		listView.invalidateViews();
    	}
    
	}

	
	/**
	 * Children are registered too, so getMappedBean and the state helpers can find nested entries
	 * by their own ids.
	 */
	private StateItemBean populateNewStateItemBean(AppThemeManager.NavItem navItem)
	{
		StateItemBean stateItemBean = new StateItemBean().copyFromNavItem(navItem);
		 mapBeans.put(navItem.navItemId, stateItemBean);
		 
		 ArrayList<StateItemBean> children = stateItemBean.getChildren();
		 if(children != null && !children.isEmpty())
		 {
			 for(StateItemBean child : children)
			 {
				 mapBeans.put(child.getNavItem().navItemId, child);
			 }
		 }
		 return stateItemBean;
		 	
	}

	/**
	 * Static and recursive, it sets a bean's state from the counts and returns a key string. A
	 * bean starts hidden and becomes -1 only when its display-on-inventory or
	 * display-on-no-inventory flag matches. hasInventory ignores the saved and inbox counts. Ids
	 * with a count take it when it is positive. Otherwise they stay -1 if shouldDisplayIfEmpty is
	 * set, else become 0. For example, 0 albums without display-if-empty gives state 0.
	 */
	public static String updateVisibility(StateItemBean stateItemBean
			, int trackCount, int playlistCount
			, int artistCount , int albumCount ,
			int genreCount , int savedCount   , int inboxcount  
			)
	{
		boolean hasInventory = trackCount > 0 || playlistCount > 0 
									|| artistCount > 0 || albumCount > 0 
									|| genreCount > 0;
		// The empty-string prefix turns a null title into the text "null" instead of throwing.
		String sUpdatedValue = "" + stateItemBean.getTitle();
		
		// Resetting first keeps a state from an earlier call from leaking into this one.
		stateItemBean.setState(0);
		
		if(!hasInventory && stateItemBean.shouldDisplayOnNoInventory())
		{
			stateItemBean.setState(-1);
		}
		
		if(hasInventory && stateItemBean.shouldDisplayOnInventory())
		{
			stateItemBean.setState(-1);
		}
		
		if(stateItemBean.getState() == -1)
		{
			// -1 keeps the item visible without a count, 0 hides it
			int count = -1;
			// Ids 15, 26 and 16 set only an icon and stay at -1. An id not listed keeps -1 and its
			// current image.
			switch ((int)stateItemBean.getID())
			{
			
				case 27:
					if( playlistCount > 0 )
					{
						count = playlistCount;
					}
					else if(!stateItemBean.shouldDisplayIfEmpty())
					{
						count = 0;
					}
					
					
					stateItemBean.setState(count);
					sUpdatedValue += String.valueOf(playlistCount);
					stateItemBean.setImage(R.drawable.nav_icon_playlists_off);
					break;
				case 28:
					if( albumCount > 0 )
					{
						count = albumCount;
					}
					else if(!stateItemBean.shouldDisplayIfEmpty())
					{
						count = 0;
					}
					
					stateItemBean.setState(count);
					sUpdatedValue += String.valueOf(albumCount);
					stateItemBean.setImage(R.drawable.nav_icon_albums_off);
					break;

				case 29:
					if( trackCount > 0 )
					{
						count = trackCount;
					}
					else if(!stateItemBean.shouldDisplayIfEmpty())
					{
						count = 0;
					}
					
					stateItemBean.setState(count);
					sUpdatedValue += String.valueOf(trackCount);
					
					
					stateItemBean.setImage(R.drawable.nav_icon_songs_off);
					break;
				case 30:
					if( artistCount > 0 )
					{
						count = artistCount;
					}
					else if(!stateItemBean.shouldDisplayIfEmpty())
					{
						count = 0;
					}
					
					stateItemBean.setState(count);
					sUpdatedValue += String.valueOf(artistCount);
					
					stateItemBean.setImage(R.drawable.nav_icon_artists_off);
					break;
				case 15:
					stateItemBean.setImage(R.drawable.nav_icon_bonus_off);
					break;
				case 31:
					if( savedCount > 0 )
					{
						count = savedCount;
					}
					else if(!stateItemBean.shouldDisplayIfEmpty())
					{
						count = 0;
					}
					
					stateItemBean.setState(count);
					sUpdatedValue += String.valueOf(savedCount);
					stateItemBean.setImage(R.drawable.nav_icon_saved_off);
					break;
				case 26:
					stateItemBean.setImage(R.drawable.nav_icon_locator_off);
					break;
				
				case 10:
		    		if( inboxcount > 0)
		    		{
		    			count = inboxcount;
		    		}
		    		else if(!stateItemBean.shouldDisplayIfEmpty())
		    		{
		    			count = 0;
		    		}
		    		stateItemBean.setState(count);
		    		sUpdatedValue += String.valueOf(inboxcount);
		    		stateItemBean.setImage(R.drawable.nav_icon_notices_off);
					break;
				case 32:
					if(genreCount > 0){
						count = genreCount;
					}
					else if(!stateItemBean.shouldDisplayIfEmpty())
					{
						count = 0;
					}
					
					stateItemBean.setState(count);
					sUpdatedValue += String.valueOf(genreCount);
					stateItemBean.setImage(R.drawable.nav_icon_genre_off);
					break;
				case 16:
					stateItemBean.setImage(R.drawable.nav_icon_favorites_off);
					break;
				
			
			}
			
			// Children are checked only when the parent is visible. Their keys are appended to the
			// parent's key.
			ArrayList<StateItemBean> children = stateItemBean.getChildren();
			if(children != null && !children.isEmpty())
			{ 
				
				boolean allChildrenVanish = true;
				for(StateItemBean child : children)
				{
					 String childState = updateVisibility(child,
							 trackCount, playlistCount, 
							 artistCount , albumCount , genreCount ,
							 savedCount , inboxcount);
					sUpdatedValue += childState;
					
					if(child.getState() != 0)
					{
						allChildrenVanish = false;
					}
				}
				
				// The subtitle is updated from the children before the parent may be hidden.
				stateItemBean.updateSubtitleFromChildrenVisibility();
				
				// A parent whose children are all hidden is hidden too, even if it has a count of
				// its own.
				if(allChildrenVanish)
					stateItemBean.setState(0);
			}
		}
		return sUpdatedValue;
	}
	
	private void resetStatesToDefaultValues() {
		
	}
	
	/**
	 * Returns true when the click was used up by an action, so the caller skips navigation. An
	 * item runs an action only if AppThemeManager has action text for its action id. Action 1
	 * opens the link with ACTION_VIEW. Action 3 passes the item to the activity's
	 * onWebViewLinkClicked when the activity implements the listener.
	 */
	public static boolean onActionButton(Activity activity, StateItemBean bean, boolean fromClicking){
		if(activity == null){
			return false;
		}
		if(AppThemeManager.getActionTextByActionId(bean.getActionId()) == null){
			return false;
		}

			// Id 20 always reports its own event. It returns false before the action switch when
			// the bean has no nav item or its nav item carries extraData.
			if(bean.getID() == 20L){
				EventManager.getInstance().reportEvent(new AppEvent("nav_donate", bean.getActionLink(), bean.getTitle(), "app_action"),true);
				AppThemeManager.NavItem navItem = bean.getNavItem();
				if(navItem == null){
					return false;
				}
				else{
					if( navItem.extraData != null){
						return false;
					}
				}
				
			}else if(bean.getActionId() == 3 
					|| bean.getActionId() == 1){
				String category = AppThemeManager.getTypeKeyByTypeId((int) bean.getID());
				// The event is reported only when the id maps to a non-empty type key, which
				// becomes part of the event name.
				if(!TextUtils.isEmpty(category)){
					EventManager.getInstance().reportEvent(new AppEvent("nav_" + category, bean.getActionLink(), bean.getTitle(), "app_action"),true);
				}
				
			}
			
			switch(bean.getActionId()){
				case 1:{
					// While offline a toast is shown, and the method still returns true, so the
					// item is not selected either.
					if(!Utils.isDeviceOnline()){
						ToastManager.getInstance().displayShortToastMessage(R.string.no_internet_connection);
					}
					else{
						activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Utils.validateHttpUrl(bean.getActionLink()))));
					}
					return true;
				}
				
				case 3:{
					if(!Utils.isDeviceOnline()){
						ToastManager.getInstance().displayShortToastMessage(R.string.no_internet_connection);
					}
					else{
						if(activity instanceof OnInventoryItemViewClickListener){
							((OnInventoryItemViewClickListener)activity).onWebViewLinkClicked(bean,fromClicking);
							
						}
					}
					return true;
				}
				default:
					return false;
			}

	}
	
	/**
	 * Highlights the active item in both places. The list adapter gets the active id, and each
	 * locked view is rebound using the same prefix rule as refreshContents.
	 */
	public void updateActiveItemSelection()
    {
    	if(listView == null)
    	{
    		return;
    	}
    	NavListAdapter navAdapter = (NavListAdapter) listView.getAdapter();
    	if(clickListener != null)
    	{
    		navAdapter.setCurrentSelection(clickListener.getActiveStateItemBeanNavId());
    		listView.invalidateViews();
    	}
    	View view;
    	for(int i = 0 ; i < llLockedItemsPanel.getChildCount() ; i++)
    	{
    		view = llLockedItemsPanel.getChildAt(i);
    		Object tag = view.getTag();
    		// Panel children without a ViewHolder tag are skipped.
    		if(tag instanceof HomeScreenMenuListViewAdapter.ViewHolder)
    		{
    			HomeScreenMenuListViewAdapter.ViewHolder viewHolder = (HomeScreenMenuListViewAdapter.ViewHolder) tag;
    			if(viewHolder.extData != null && viewHolder.extData instanceof StateItemBean)
    			{
    				 NavListAdapter.bindView(viewHolder, view,
							 (StateItemBean)viewHolder.extData ,
							 getActivity() ,
							 colorText ,
							 layoutInflater ,
							 clickListener != null && clickListener.getActiveStateItemBeanNavId().startsWith(((StateItemBean)viewHolder.extData).getNavItemId()));
    			}
    		}
    	}
    	
    }
	
	/**
	 * Returns the bean registered most recently for the id, or null.
	 */
	public StateItemBean getMappedBean(String navItemId)
	{
		return mapBeans.get(navItemId);
	}
}
