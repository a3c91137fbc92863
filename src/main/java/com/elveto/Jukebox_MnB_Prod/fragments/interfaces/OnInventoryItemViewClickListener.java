package com.elveto.Jukebox_MnB_Prod.fragments.interfaces;

import com.elveto.playanywhere_backend_v3.util.StateItemBean;

/**
 * Navigation callbacks of the drawer, implemented by the host activity.
 */
public interface OnInventoryItemViewClickListener
{
    /** position is a row of the drawer's nav list; fromInit is true when the menu selects it itself. */
    void onLeftMenuItemClicked(int position, boolean fromInit);

    /** The nav item id of the screen shown, never null ("" when none). */
    String getActiveStateItemBeanNavId();

    void selectNavigationItem(StateItemBean bean, boolean addToBackStack, boolean keepDrawerOpen, boolean fromClicking);

    void activateLandingNavItem();

    /** A nav item with action 3: its link opens in the in-app web page. */
    void onWebViewLinkClicked(StateItemBean bean, boolean fromClicking);
}
