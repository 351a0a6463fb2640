/*
 * An ImageView that tints its image with a color filter taken from a ColorStateList. The list
 * comes from the tint attribute at construction or from setTint. The filter color is picked for
 * the view's current drawable state. When that state changes, the filter is applied again, but
 * only for stateful lists.
 */
package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressWarnings("WeakerAccess")
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN paints the tint color wherever the image has pixels and keeps the image's alpha.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    private void applyTint() {
        if (tintList != null) {
            // If no state in the list matches, 0 (transparent) is used as the filter color.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A missing resource is caught, and the view keeps whatever tint it already had.
        try {
            if (context == null) {
                return;
            }
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

            // A tint given as a resource reference is resolved through AppCompatResources.
            // Otherwise it is read directly, for example a literal color value.
            int colorResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
            if (colorResId != 0) {
                tintList = AppCompatResources.getColorStateList(context, colorResId);
            } else {
                tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
            }
            // The array is recycled before the tint is applied, and it is not read after this
            // point.
            a.recycle();
            applyTint();
        } catch (Resources.NotFoundException e) {
            // Do nothing
        }
    }

    @SuppressWarnings("unused")
    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        // A null list removes any existing filter. Otherwise the filter is set and invalidate
        // forces a redraw with the new color.
        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color in every state, so only a stateful list
        // needs the filter applied again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
