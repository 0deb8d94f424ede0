/*
 * Grid layout manager that treats the span count it is given as a base, and once attached to a
 * RecyclerView may swap in a column count fitted to the view's width. setSpanCount records the
 * base in columnCount, while internal updates call the superclass setter directly so the base is
 * kept. If the view has no width yet, a one-shot global layout listener redoes the computation
 * after layout. The view is held through a weak reference that is cleared on detach.
 */
package com.velmelor.eggyok;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
extends GridLayoutManager

{

	protected int									columnCount;
	protected WeakReference<RecyclerView> recyclerViewRef;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context,spanCount);
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.columnCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);

		this.recyclerViewRef = new WeakReference<RecyclerView>(view);

		// Starts from columnCount rather than the current span count, so each attach begins from
		// the same base.
		super.setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);

		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Example: with initialSpanCount 2, a reference width of 1000 and a view 1600 wide, the target
	 * is 500. Two columns score 300, three score 33, four score 100; since 100 is worse, the
	 * result is 3. Equal scores take neither branch, so the search goes on. initialSpanCount must
	 * be nonzero because it is a divisor.
	 */
	protected final int computeSpanCount(int initialSpanCount)
	{
		RecyclerView recyclerView = this.recyclerViewRef.get();

		if (recyclerView == null)
			return initialSpanCount;
		else if (recyclerView.getWidth() == 0)
			// If not yet laid out, delay calculation until it is
		{
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return initialSpanCount;
		}
		else
		{
		Context appContext = recyclerView.getContext();

		if (DisplayUtils.useAdaptiveColumns(appContext))
		{
			int screenWidth = recyclerView.getWidth();
			int readableWidth = DisplayUtils.getReferenceWidth
										(appContext)
										/initialSpanCount;

			int currentSpanCount = initialSpanCount;
			int step = 0;
			int bestScore = Integer.MAX_VALUE;

			// Try up to 9 column counts, starting from the initial one,
			// and keep the one whose column width is closest to the reference column width
			for (int colCount = initialSpanCount; step < 9; colCount = initialSpanCount + (++step))
			{
				int score = Math.abs((screenWidth/colCount)-readableWidth);

				if (score < bestScore)
				{
					currentSpanCount = colCount;
					bestScore = score;
				}
				else if (score > bestScore)
				// Stop at the first step past best score
					return currentSpanCount;
			}

			return currentSpanCount;
		}
		else
		{
			return initialSpanCount;
		}
		}
	}

	protected final class SpanCountUpdater
	implements ViewTreeObserver.OnGlobalLayoutListener

	{

	private RecyclerView recyclerView;

	public SpanCountUpdater(RecyclerView recyclerView)
	{ this.recyclerView = recyclerView; }

	@Override
	public final void onGlobalLayout()
	{
		// removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions use the
		// older name. Removing first makes the listener run once; if the width is still zero,
		// computeSpanCount registers a new one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		else
			this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

		// Calls the superclass setter so columnCount stays the requested base.
		ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
	}

}

}
