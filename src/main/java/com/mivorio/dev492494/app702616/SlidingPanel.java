/*
 * A LinearLayout that takes its animation duration from XML attributes and loads a fade animation
 * when it is built. A nested saved-state parcel carries one int, and a listener hides the panel
 * when an animation using it finishes.
 */
package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Duration in milliseconds, replaced in the constructor by the styled attribute value.
     */
    private int animationDuration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

		/* Load the attributes. */
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);

        // A missing attribute keeps the 300 ms default.
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        // The TypedArray must be recycled once its values are read and must not be used
        // afterwards.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Holds one int on top of the superclass view state; the Parcel constructor must read in the
     * same order writeToParcel writes, superclass state first and then the int.
     */
    static class SavedState extends View.BaseSavedState {
        int savedValue;

        SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Parcelable needs this static CREATOR so the framework can rebuild SavedState objects and
         * arrays from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * When an animation that uses this listener ends, the panel is set to GONE so it stops taking
     * layout space.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
    };
}
