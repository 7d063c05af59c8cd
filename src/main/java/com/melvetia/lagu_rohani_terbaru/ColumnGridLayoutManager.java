/*
 * Grid layout manager that, in landscape, raises the column count so each cell stays close to the
 * width it would have in portrait. The count set from outside is kept in spanCount as the base,
 * while computed counts go straight to the superclass without replacing it. The RecyclerView is
 * held weakly between attach and detach; if it has no width yet, a one-shot global layout listener
 * redoes the computation after layout.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Example: portrait width 1080 and base 3 give an optimal width of 360; at landscape width
     * 1920, s=3 gives delta 280, 4 gives 120, 5 gives 24, 6 gives 40, which exceeds the previous
     * delta and stops the search, so 5 columns. At most 9 counts are tried.
     */
    final protected int computeColumnCount(int spanCount) {
        RecyclerView view = recyclerViewRef.get();
        if (view == null)
            return spanCount;

        // Width is zero before the first layout pass, so the base is used until the listener
        // recomputes.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(view));
            return spanCount;
        }

        final Context context = view.getContext();
        if (DisplayUtils.isLandscape(context)) {
            int width = view.getWidth();
            int optimalWidth = DisplayUtils.getPortraitWidth(context) / spanCount;
            int prevDelta = Integer.MAX_VALUE;
            int bestDelta = prevDelta;
            int bestSpanCount = spanCount;
            int maxSpanCount = spanCount + 9;
            for (int s = spanCount; s < maxSpanCount; s++) {
                int delta = Math.abs(width / s - optimalWidth);
                if (delta < bestDelta) {
                    bestDelta = delta;
                    bestSpanCount = s;
                } else if (delta > prevDelta) {
                    break;
                }
                prevDelta = delta;
            }

            return bestSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        // Computes from the stored count; with zero width this returns it unchanged and the
        // listener redoes it after layout. The result is not stored, so the base stays.
        super.setSpanCount(computeColumnCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Cleared so later computations return the base count and the view is not kept reachable.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Keeps a count set from outside as the base for the next computation; computed counts
        // go to super.setSpanCount and leave it alone.
        this.spanCount = spanCount;
    }

    final protected class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        /**
         * Removes itself first so it fires once; releases before JELLY_BEAN only have the older
         * method name.
         */
        @Override public final void onGlobalLayout() {
            final View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // If the width is still zero, computeColumnCount registers another listener and the
            // cycle repeats.
            ColumnGridLayoutManager.super.setSpanCount(computeColumnCount(spanCount));
        }
    }
}
