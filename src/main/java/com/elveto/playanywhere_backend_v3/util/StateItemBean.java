/*
 * Holds a drawer row that mirrors a theme nav item, with its child items as a tree of beans, plus
 * the row's display state, extra and new flags and subtitle. copyFromNavItem fills the id, title
 * and subtitle from the nav item and builds one child bean per child nav item, recursively. The
 * display rules and action fields are read from the nav item, with defaults when there is none.
 * updateSubtitleFromChildrenVisibility rebuilds the subtitle from the children's states, and the
 * Parcelable code writes and reads every field in one fixed order, the children included.
 */
package com.elveto.playanywhere_backend_v3.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.managers.AppThemeManager.NavItem;

import java.util.ArrayList;

/**
 * A drawer row built from a theme nav item. State: 0 hidden, -1 shown without a count, > 0 the count shown.
 * The id is the nav type id (28 albums, 29 songs, ...).
 */
public class StateItemBean extends ItemBean implements Parcelable
{
    /**
     * Null for a bean built directly; the getters then fall back to shown (true), action id 0 or a
     * null link.
     */
    private NavItem navItem;
    /**
     * Null, not an empty list, when the nav item has no children.
     */
    private ArrayList<StateItemBean> children;
    /**
     * Starts at -1, so a fresh bean counts as visible when a parent rebuilds its subtitle.
     */
    private int state = -1;
    private boolean hasExtra;
    private boolean isNew;
    private String subtitle;

    /**
     * Returns this so calls can chain, as the child loop does; calling it again replaces the
     * children with new beans, so their earlier states are lost. The image is not set here and
     * stays as it was.
     */
    public StateItemBean copyFromNavItem(NavItem item)
    {
        navItem = item;
        setID(item.typeId);
        setTitle(item.text_default);
        subtitle = item.subtitle;
        children = null;
        if (item.children != null && !item.children.isEmpty())
        {
            children = new ArrayList<StateItemBean>();
            for (NavItem child : item.children)
                children.add(new StateItemBean().copyFromNavItem(child));
        }
        return this;
    }

    public NavItem getNavItem()
    {
        return navItem;
    }

    /** The nav item's id; a bean without one is known by its numeric id. */
    public String getNavItemId()
    {
        // For example, a bean with no nav item and id 7 gives "7".
        return navItem != null ? navItem.navItemId : String.valueOf(getID());
    }

    public ArrayList<StateItemBean> getChildren()
    {
        return children;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public boolean hasExtra()
    {
        return hasExtra;
    }

    public void setHasExtra(boolean hasExtra)
    {
        this.hasExtra = hasExtra;
    }

    public boolean isNew()
    {
        return isNew;
    }

    public void setIsNew(boolean isNew)
    {
        this.isNew = isNew;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public int getActionId()
    {
        return navItem != null ? navItem.actionId : 0;
    }

    public String getActionLink()
    {
        return navItem != null ? navItem.action_link : null;
    }

    public boolean shouldDisplayOnInventory()
    {
        return navItem == null || navItem.displayOnInventory;
    }

    public boolean shouldDisplayOnNoInventory()
    {
        return navItem == null || navItem.displayOnNoInventory;
    }

    public boolean shouldDisplayIfEmpty()
    {
        return navItem == null || navItem.displayIfEmpty;
    }

    /** The subtitle lists the titles of the visible children, or is the nav item's own when none is visible. */
    public void updateSubtitleFromChildrenVisibility()
    {
        ArrayList<String> titles = new ArrayList<String>();
        if (children != null)
        {
            for (StateItemBean child : children)
            {
                // Only state 0 hides a child; both -1 and a count count as visible, while children
                // with empty titles are skipped.
                if (child.getState() != 0 && !TextUtils.isEmpty(child.getTitle()))
                    titles.add(child.getTitle());
            }
        }
        // For example, visible children titled "Albums" and "Songs" give "Albums, Songs"; with
        // none visible the subtitle falls back to the nav item's.
        subtitle = titles.isEmpty() ? (navItem != null ? navItem.subtitle : null) : TextUtils.join(", ", titles);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match createFromParcel exactly; a new field has to go in at the
        // same place in both.
        out.writeLong(getID());
        out.writeString(getTitle());
        out.writeInt(getImage());
        out.writeSerializable(navItem);
        // writeTypedList also writes null, and createTypedArrayList reads it back as null, so a
        // childless bean stays childless.
        out.writeTypedList(children);
        out.writeInt(state);
        // Booleans go out as 1 or 0 and are read back by comparing with 1.
        out.writeInt(hasExtra ? 1 : 0);
        out.writeInt(isNew ? 1 : 0);
        out.writeString(subtitle);
    }

    public static final Creator<StateItemBean> CREATOR = new Creator<StateItemBean>()
    {
        @Override
        @SuppressWarnings("deprecation")
        public StateItemBean createFromParcel(Parcel in)
        {
            StateItemBean bean = new StateItemBean();
            bean.setID(in.readLong());
            bean.setTitle(in.readString());
            bean.setImage(in.readInt());
            bean.navItem = (NavItem) in.readSerializable();
            // Children are read with this same CREATOR, recursively, so the whole tree is rebuilt.
            bean.children = in.createTypedArrayList(CREATOR);
            bean.state = in.readInt();
            bean.hasExtra = in.readInt() == 1;
            bean.isNew = in.readInt() == 1;
            bean.subtitle = in.readString();
            return bean;
        }

        @Override
        public StateItemBean[] newArray(int size)
        {
            return new StateItemBean[size];
        }
    };
}
