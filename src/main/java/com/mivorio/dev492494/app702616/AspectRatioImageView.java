/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. The available size is
 * first taken from the measure specs minus padding, then optionally capped by a scaled size of a
 * chosen ancestor view. It then scales the drawable's dimensions to fit and passes exact specs to
 * the base measure. Without a drawable, or when a needed intrinsic size is not positive, the base
 * measure runs unchanged.
 */
package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set by bit 2 of aspectMode; keeps the given height and derives the width from it.
     */
    private final boolean adjustHeight;
    /**
     * Set by bit 1 of aspectMode; keeps the given width and derives the height from it. An
     * aspectMode of 3 sets both flags.
     */
    private final boolean adjustWidth;
    private final double heightRatio;
    /**
     * Id of the ancestor whose size caps this view; -1 means none.
     */
    private final int ratioViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioView, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        double width = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        // The ancestor walk is skipped when both ratios are 1.0, even if an ancestor id is set.
        if (this.ratioViewId != -1 && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == this.ratioViewId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double newWidth;
                        // A positive layout width is a fixed pixel size; otherwise (MATCH_PARENT
                        // and WRAP_CONTENT are negative) the ancestor's last measured width is
                        // used. Example: width 600, widthRatio 0.5, paddingX 20 gives newWidth
                        // 280.
                        if (params.width > 0) {
                            newWidth = params.width * this.widthRatio - paddingX;
                        } else {
                            newWidth = parent.getMeasuredWidth() * this.widthRatio - paddingX;
                        }
                        double newHeight;
                        if (params.height > 0) {
                            newHeight = params.height * this.heightRatio - paddingY;
                        } else {
                            newHeight = parent.getMeasuredHeight() * this.heightRatio - paddingY;
                        }
                        // The ancestor only shrinks the available size, never grows it: with
                        // newWidth 280, a width of 400 becomes 280, while a width of 200 stays
                        // 200.
                        height = (newHeight > 0.0d && height > newHeight) ? newHeight : height;
                        width = (newWidth > 0.0d && width > newWidth) ? newWidth : width;
                    }
                    // The walk stops at the first matching ancestor, whether or not it has layout
                    // params.
                    break;
                } else {
                    // The root's parent is not a view, and the walk ends there.
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            double imageWidth;
            double imageHeight;
            double ratio;
            if (this.adjustWidth && this.adjustHeight) {
                imageWidth = drawable.getIntrinsicWidth();
                imageHeight = drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, so there is no ratio to keep.
                if (imageWidth <= 0.0d || imageHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller scale fits both sides. Example: 300x400 available and a 100x50 image
                // give min(3, 8) = 3, so the result is 300x150 plus padding.
                ratio = Math.min(Math.abs(width / imageWidth), Math.abs(height / imageHeight));
                // Adding 0.5 rounds to the nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((imageWidth * ratio) + 0.5d)) + paddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((imageHeight * ratio) + 0.5d)) + paddingY, MeasureSpec.EXACTLY));
            } else if (this.adjustWidth) {
                imageWidth = drawable.getIntrinsicWidth();
                if (imageWidth > 0.0d) {
                    imageHeight = drawable.getIntrinsicHeight();
                    // The height follows the width. Example: width 300 and a 100x50 image give
                    // 300*50/100 = 150, plus paddingY.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((width * imageHeight) / imageWidth) + 0.5d)) + paddingY, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                imageHeight = drawable.getIntrinsicHeight();
                if (imageHeight > 0.0d) {
                    imageWidth = drawable.getIntrinsicWidth();
                    // The width follows the height. Example: height 150 and a 100x50 image give
                    // 100*150/50 = 300, plus paddingX.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((imageWidth * height) / imageHeight) + 0.5d)) + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
