package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Stand-in for it.sephiroth.android.library.widget.HListView (the HListView library): a horizontal
 * list that holds one view per adapter item in a scrolling row and refills it when the data changes.
 */
public class HListView extends AdapterView<ListAdapter>
{
    private final LinearLayout mRow;
    private ListAdapter mAdapter;
    private final DataSetObserver mObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            fill();
        }
    };

    public HListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter()
    {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter)
    {
        if (mAdapter != null)
        {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null)
        {
            adapter.registerDataSetObserver(mObserver);
        }
        fill();
    }

    /**
     * This stub builds a view for every item at once, passing the child at the same index as the
     * view to reuse, unlike the library, which creates views only for the visible positions and
     * recycles them through its own pool.
     */
    private void fill()
    {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++)
        {
            View old = i < mRow.getChildCount() ? mRow.getChildAt(i) : null;
            View v = mAdapter.getView(i, old, mRow);
            if (v != old)
            {
                if (old != null)
                {
                    mRow.removeViewAt(i);
                }
                mRow.addView(v, i);
            }
            final int position = i;
            v.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    performItemClick(view, position);
                }
            });
            v.setOnLongClickListener(new OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    return performItemLongClick(view, position);
                }
            });
        }
        while (mRow.getChildCount() > count)
        {
            mRow.removeViewAt(count);
        }
    }
}
