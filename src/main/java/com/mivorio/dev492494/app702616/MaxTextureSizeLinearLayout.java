/*
 * Reads the maximum bitmap width and height from the first hardware-accelerated canvas this layout
 * draws on, stores them in the static fields of TextureLimits, and then switches its own drawing
 * off again.
 */
package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout normally skips onDraw, so the flag is cleared here to let the first draw
		// pass reach the probe below.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Only a hardware canvas reports the GPU texture limit; on a software canvas the
			// stored values are left as they were.
			if (canvas.isHardwareAccelerated()) {
				TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// Sets the skip flag again after one pass, so later frames normally do not run this
		// method.
		setWillNotDraw(true);
	}
}
