/*
 * Paints the insetForeground drawable over the four inset bands, on top of the LinearLayout's
 * children. fitSystemWindows keeps a copy of the insets and enables drawing only if that drawable
 * was found. It then asks for a redraw on the next animation frame, and draw covers the top,
 * bottom, left and right bands. The drawable's callback points at this view only while the view is
 * attached.
 */
package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	private Drawable scrimDrawable;

	private Rect scrimBounds = new Rect();
	private Rect insetsRect;
	private OnInsetsCallback insetsCallback;

	public interface OnInsetsCallback {
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadScrim(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		loadScrim(context, attrs, defStyleAttr);
	}

	/**
	 * Loads the drawable through defStyleAttr, with no default style resource, and keeps drawing
	 * off until insets arrive.
	 */
	private void loadScrim(Context context, AttributeSet attrs, int defStyleAttr) {
		// Reads the same attribute set as ScrimInsetsFrameLayout.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (typedArray != null) {
			scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
			typedArray.recycle();

			setWillNotDraw(true);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// The children are drawn first, so the scrim lies over them.
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insetsRect != null && scrimDrawable != null) {
			int saveCount = canvas.save();
			// Undoes the scroll offset, so the bands stay on the view's edges rather than
			// scrolling with content.
			canvas.translate(getScrollX(), getScrollY());

			// Top band across the full width; for a 1080x1920 view with insets top 63 and bottom
			// 126, it is (0, 0, 1080, 63).
			scrimBounds.set(0, 0, width, insetsRect.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Bottom band across the full width; in the same example it is (0, 1794, 1080, 1920).
			scrimBounds.set(0, height - insetsRect.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// The left band lies between the top and bottom bands, so the corners are not painted
			// twice.
			scrimBounds.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// The right band has the same vertical span as the left one.
			scrimBounds.set(width - insetsRect.right, insetsRect.top, width, height - insetsRect.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied, so later changes to the caller's Rect do not alter the stored insets.
		insetsRect = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed by this view.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets the drawable's invalidations and animations redraw this view.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			// Cleared so the drawable no longer refers to a detached view.
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
		this.insetsCallback = onInsetsCallback;
	}
}
