/*
 * Draws the theme's list divider before items in a linear RecyclerView, reserves space for it, and
 * lets each view holder opt in or out. getItemOffsets gives edge offsets at the start and end of
 * the list. For items after position 0 whose divider is shown, it also adds padding and the
 * divider's thickness. onDraw paints the divider against the leading edge of each visible child
 * from the second one on. Both methods ask isDividerVisible, which defers to a DividerProvider
 * holder and otherwise to drawAllDividers.
 */
package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	/**
	 * Any {@link RecyclerView.ViewHolder} implementing this interface can control if a divider will
	 * be drawn for the current item view or not.
	 */
	public static interface DividerProvider {
		/** @return <code>false</code> if divider drawing should be skipped for the current item view. */
		boolean showDivider();
	}

	private Drawable divider;
	private int orientation;
	private int dividerPadding;
	private int edgeOffset;
	/**
	 * Fallback for holders that do not implement DividerProvider; it starts as false.
	 */
	private boolean drawAllDividers;
	/**
	 * Set to true in the constructor; it moves the start-edge offset from position 0 to position
	 * 1.
	 */
	private boolean showFirstDivider;

	public SelectiveDividerItemDecoration(Context ctx, AttributeSet attrs, int orientation) {
		// Reads android:listDivider through the given attributes and the context's theme.
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
		divider = typedArray.getDrawable(0);
		typedArray.recycle();
		// Only the two LinearLayoutManager orientations are accepted.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		showFirstDivider = true;
		dividerPadding = ctx.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		// The start and end edge offset and the padding for each divider both equal
		// material_padding.
		edgeOffset = dividerPadding;
	}

	private boolean isDividerVisible(View child, RecyclerView parent) {
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
		if (holder instanceof DividerProvider) {
			return ((DividerProvider) holder).showDivider();
		}

		return drawAllDividers;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view,
							   RecyclerView parent, RecyclerView.State state) {
		// This is the adapter layout position, unlike the child index that onDraw uses.
		final int itemPosition = parent.getChildLayoutPosition(view);

		parent.getAdapter().getItemCount();

		int headerOffset = 0;
		int footerOffset = 0;
		// Because of the else-if, with 2 items and showFirstDivider true, position 1 takes the
		// start offset and gets no end offset.
		if (itemPosition == (showFirstDivider ? 1 : 0)) {
			headerOffset = edgeOffset;
		} else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
			footerOffset = edgeOffset;
		}

		// Position 0 never gets divider space.
		if (itemPosition > 0) {
			if (isDividerVisible(view, parent)) {
				headerOffset += dividerPadding;
				if (orientation == LinearLayoutManager.VERTICAL) {
					outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
					// With material_padding at 16 px and a 2 px divider, a shown divider at
					// position 1 gets 16 + 16 + 2 = 34 px above the item.
					outRect.set(0, headerOffset + divider.getIntrinsicHeight(), 0, footerOffset);
				} else {
					outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
					outRect.set(headerOffset + divider.getIntrinsicWidth(), 0, footerOffset, 0);
				}
				return;
			}
		}
		// No divider here, so only the edge offsets apply.
		if (orientation == LinearLayoutManager.VERTICAL) {
			outRect.set(0, headerOffset, 0, footerOffset);
		} else {
			outRect.set(headerOffset, 0, footerOffset, 0);
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			// Dividers span the parent's width inside its padding.
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();
			final int dividerHeight = divider.getIntrinsicHeight();
			// Checking against 1 in order to start drawing the dividers from the 2nd item view in the lists.
			for (int i = 1; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (isDividerVisible(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// The divider's bottom edge sits at the child's top minus its top margin. The
					// translation is rounded to the nearest pixel and added, so the divider
					// follows item animations.
					final int bottom = (int) (child.getTranslationY() + 0.5f) + child.getTop() - params.topMargin;
					// Fills the last dividerHeight pixels of the gap reserved above the child.
					divider.setBounds(left, bottom - dividerHeight, right, bottom);
					divider.draw(c);
				}
			}
		} else {
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int childCount = parent.getChildCount();
			final int dividerWidth = divider.getIntrinsicWidth();
			// Checking against 1 in order to start drawing the dividers from the 2nd item view in the lists.
			for (int i = 1; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (isDividerVisible(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// In the horizontal case, the right edge sits at the child's left minus its
					// left margin, again following the translation.
					final int right = (int) (child.getTranslationX() + 0.5f) + child.getLeft() - params.leftMargin;
					divider.setBounds(right - dividerWidth, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}
}
