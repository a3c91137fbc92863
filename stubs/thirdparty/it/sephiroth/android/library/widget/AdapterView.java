package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

/**
 * Stand-in for it.sephiroth.android.library.widget.AdapterView (the HListView library):
 * the base of a horizontal adapter view, with its item click listener and, on a long press, the
 * context menu with the item's android.widget.AdapterView.AdapterContextMenuInfo.
 */
public abstract class AdapterView<T extends Adapter> extends HorizontalScrollView
{
    public interface OnItemClickListener
    {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    protected OnItemClickListener mOnItemClickListener;
    private ContextMenu.ContextMenuInfo mContextMenuInfo;

    public AdapterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public abstract T getAdapter();

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        mOnItemClickListener = listener;
    }

    /**
     * This stub only calls the listener, taking the id from the adapter, unlike the library's
     * performItemClick, which takes the id as an argument, plays the click sound and returns
     * whether a listener ran.
     */
    protected void performItemClick(View view, int position)
    {
        if (mOnItemClickListener != null)
        {
            mOnItemClickListener.onItemClick(this, view, position, getAdapter().getItemId(position));
        }
    }

    protected boolean performItemLongClick(View view, int position)
    {
        mContextMenuInfo = new android.widget.AdapterView.AdapterContextMenuInfo(view, position, getAdapter().getItemId(position));
        return showContextMenu();
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo()
    {
        return mContextMenuInfo;
    }
}
