package com.zaldaza;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens, picks a span count whose cell width is close to the window width divided by
 * the preferred span count.
 */
public class ColumnGridLayoutManager
	extends GridLayoutManager
{
	protected int spanCount;
	/**
	 * Weak so the manager does not keep a detached view alive. It is cleared on detach.
	 */
	protected WeakReference<RecyclerView> recyclerView =
		new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(android.content.Context context,
	                               int spanCount)
	{
		super(context, spanCount);
	}

	//Allows previously set span count to be saved
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// super.setSpanCount keeps this.spanCount the preferred count, so a later attach
		// searches from it again, not from this result.
		this.recyclerView = new WeakReference(view);
		//Set span count based on the screen:
		super.setSpanCount(computeSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view,
	                                 RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		this.recyclerView = new WeakReference<RecyclerView>(null);
	}

	protected final int computeSpanCount(final int preferredSpanCount) {
		int computedSpanCount = preferredSpanCount;
		RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView != null) {
			// Width 0 means the view is not laid out yet. The preferred count is returned now, and
			// a one-shot listener recomputes after layout.
			if (recyclerView.getWidth() == 0) {
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountLayoutListener(recyclerView)
				);
			}
			else {
				Context context = recyclerView.getContext();
				if (ScreenUtils.isLargeScreen(context)) {
					int recyclerWidth = recyclerView.getWidth(),
						windowWidth = ScreenUtils.getWindowWidth(context),
						recyclerSpanCount, minimumWidth;

					computedSpanCount = preferredSpanCount;
					//Cell width for minimum:
					minimumWidth = windowWidth / computedSpanCount;

					//Finds the span count that produces the nearest cell width:
					int minimumWidthDifference = Integer.MAX_VALUE,
						widthDifference = Integer.MAX_VALUE;
					// Tries from preferred to preferred+8 spans and stops once the gap grows;
					// equal gaps keep searching. Example: window 1200 with preferred 3 gives a
					// target of 400. A recycler width of 1600 gives cells of 533, 400 and 320, so
					// 4 is chosen.
					for (int i = 0; i < 9; i++) {
						//Calculates the cell width for the current span count:
						recyclerSpanCount = preferredSpanCount + i;
						int cellWidth = recyclerWidth / recyclerSpanCount;

						//Compares the difference between the current cell width
						//with the minimum cell width:
						minimumWidthDifference = Math.abs(cellWidth - minimumWidth);

						if (minimumWidthDifference < widthDifference) {
							/*
								Proceeds to the next when the current one proves
								close to the minimum
							*/
							widthDifference = minimumWidthDifference;
							computedSpanCount = recyclerSpanCount;
						}
						else if (minimumWidthDifference > widthDifference) {
							/*
								Stops at the current one when the difference
								between next proceeding span count's cell width
								and minimum widens
							*/
							break;
						}
					}
				}
			}
		}
		return computedSpanCount;
	}

	protected final class SpanCountLayoutListener
		implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			RecyclerView view = this.recyclerView;
			// removeOnGlobalLayoutListener exists from API 16. The listener is removed before
			// setSpanCount, whose relayout would otherwise call this again.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super
				.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(
					ColumnGridLayoutManager.this.spanCount
				));
		}
	}
}
