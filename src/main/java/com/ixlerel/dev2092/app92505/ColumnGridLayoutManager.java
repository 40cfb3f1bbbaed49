/*
 * Grid layout manager that can raise its column count to fit the RecyclerView's real width.
 * setSpanCount records the requested base count, while recomputation applies its result through
 * super.setSpanCount, so a computed count never replaces the base. Recomputation runs on attach
 * and, when the view has no width yet, once after the next global layout.
 */
package com.ixlerel.dev2092.app92505;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

    /**
     * Empty until attached and cleared on detach; while empty, computeSpanCount returns the base
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int initialSpanCount)
    {
        super(context, initialSpanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int baseSpanCount)
    {
        RecyclerView recyclerview = recyclerViewRef.get();
        if(recyclerview == null)
            return baseSpanCount;
        if(recyclerview.getWidth() == 0)
        {
            // Not laid out yet; recompute once the width is known.
            recyclerview.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerview));
            return baseSpanCount;
        }
        Context context = recyclerview.getContext();
        if(DisplayUtils.hasAdaptiveColumns(context))
        {
            int width = recyclerview.getWidth();
            // With a 540 px target and an 1800 px width, 2 columns give 900 (off by 360), 3 give
            // 600 (off by 60), and 4 give 450 (off by 90), which is worse than the step before, so
            // 3 is returned; all widths use integer division.
            int targetColumnWidth = DisplayUtils.getScreenWidth(context) / baseSpanCount;
            int step = 0;
            int bestDifference = Integer.MAX_VALUE;
            int bestSpanCount = baseSpanCount;
            int previousDifference = Integer.MAX_VALUE;
            // Try up to nine larger counts and keep the one whose column width is closest to the target.
            while(step < 9)
            {
                int candidate = baseSpanCount + step;
                int difference = Math.abs(width / candidate - targetColumnWidth);
                if(difference < bestDifference)
                {
                    bestSpanCount = candidate;
                    bestDifference = difference;
                } else
                if(difference > previousDifference)
                {
                    return bestSpanCount;
                }
                step++;
                previousDifference = difference;
            }
            return bestSpanCount;
        }
        return baseSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerview)
    {
        super.onAttachedToWindow(recyclerview);
        recyclerViewRef = new WeakReference<>(recyclerview);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerview, android.support.v7.widget.RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerview, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int newSpanCount)
    {
        // If computed counts were passed through this method, each recompute would start from the
        // last result instead of the base and could keep growing.
        super.setSpanCount(newSpanCount);
        spanCount = newSpanCount;
    }

    protected final class ColumnLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener
    {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerview)
        {
            recyclerView = recyclerview;
        }

        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself first so it runs once; below API 16 only the older
            // method name exists.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
