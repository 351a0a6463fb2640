/*
 * Makes a WebView act as a nested scrolling child, so a parent can take part of each vertical
 * drag. Every NestedScrollingChild method forwards to one NestedScrollingChildHelper, which the
 * constructors build. onTouchEvent first offers each move delta to the parent. It treats what is
 * left as WebView scrolling clamped at the top, and reports any leftover back to the parent.
 * lastTouchY and nestedOffsetY carry state between the events of one gesture, and both are set
 * afresh on ACTION_DOWN.
 */
package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	private NestedScrollingChildHelper childHelper;
	private int lastTouchY;
	/**
	 * These arrays are reused as outputs from the helper; index 1 holds the vertical value, either
	 * a window shift or consumed pixels.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	/**
	 * Total vertical distance the parent has moved this view during the current gesture. It is
	 * added to each incoming event so the event's coordinates match where the view now sits.
	 */
	private int nestedOffsetY;

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNestedHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initNestedHelper();
	}

	private void initNestedHelper() {
		// The helper must exist before setNestedScrollingEnabled runs, because that override
		// delegates to it.
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		// 0 selects the touch scroll type, the same type used to start and stop nested scrolling
		// below.
		return childHelper.hasNestedScrollingParent(0);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean returnValue = false;
		// This copy is shifted by the parent's movement and handed to the WebView on ACTION_MOVE;
		// it is recycled before returning on every path.
		MotionEvent vtev = MotionEvent.obtain(event);
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}
		// The Y value is read before the offset is applied, so deltas are computed from raw
		// coordinates.
		int eventY = (int) event.getY();
		event.offsetLocation(0, nestedOffsetY);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastTouchY = eventY;
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);
				returnValue = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// The delta is positive when the finger moves up: lastTouchY 500 and eventY 480
				// give 20.
				int deltaY = lastTouchY - eventY;
				// Let the nested scrolling parent consume part of the scroll first.
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					// Keeps only what the parent left over; if it consumed 12 of 20, the WebView
					// handles 8.
					deltaY -= scrollConsumed[1];
					vtev.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				int oldY = getScrollY();
				// Subtracts the parent's window shift, so the next delta is not inflated by the
				// view moving under the finger.
				lastTouchY = eventY - scrollOffset[1];

				// Clamps at the top only: oldY 5 with deltaY -8 gives newScrollY 0.
				int newScrollY = Math.max(0, oldY + deltaY);
				// In that example the view absorbs -5, which leaves -3 unconsumed to pass to the
				// parent.
				int dyUnconsumed = deltaY - (newScrollY - oldY);

				// Reports the consumed and unconsumed parts to the parent; the WebView's own
				// scroll still comes from super.onTouchEvent on the shifted copy.
				if (dispatchNestedScroll(0, newScrollY - oldY, 0, dyUnconsumed, scrollOffset)) {
					lastTouchY -= scrollOffset[1];
					vtev.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}
				returnValue = super.onTouchEvent(vtev);
				break;
			// A second finger going down or up ends the nested scroll, just as lifting or
			// cancelling does.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopNestedScroll();
				returnValue = super.onTouchEvent(event);
				break;
		}
		vtev.recycle();
		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		// 0 is the touch type, which matches hasNestedScrollingParent and stopNestedScroll.
		return childHelper.startNestedScroll(axes, 0);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll(0);
	}
}
