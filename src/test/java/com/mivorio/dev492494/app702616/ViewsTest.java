/*
 * Measures and renders the app's custom views in isolation with native graphics, so pixels drawn
 * into bitmaps can be read back. Each test builds a view from an attribute set, drives it through
 * measure, layout, draw, touch or state calls, and checks sizes, color filters, pixels, offsets or
 * how a scroll is split. A HomeActivity serves as the context for every view, and in one case as
 * the parent as well. The last tests check effects outside the view: the TextureLimits static
 * fields filled in from a hardware canvas, and the Glide module found by the manifest parser.
 */
package com.mivorio.dev492494.app702616;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RenderNode;
import android.graphics.drawable.ShapeDrawable;
import android.content.res.ColorStateList;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh home activity.
     */
    private final Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

    /**
     * Width is EXACTLY or AT_MOST as asked, and height is always AT_MOST; returns the measured
     * height so callers can assert on it in one line.
     */
    private static int measure(View view, int width, int height, boolean exactWidth) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, exactWidth ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view.getMeasuredHeight();
    }

    /**
     * A ShapeDrawable with only its intrinsic size set, which is enough for the aspect-ratio view
     * to read an image ratio from.
     */
    private static ShapeDrawable image(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    @Test
    public void aspectRatioImageSizes() {
        // With both dimensions free and a 100x50 image, at most 300x300: the width fills 300 and
        // the height follows the 2:1 ratio, 300 * 50 / 100 = 150.
        AspectRatioImageView both = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height").build());
        both.setImageDrawable(image(100, 50));
        measure(both, 300, 300, false);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width").build());
        width.setImageDrawable(image(100, 50));
        // In width mode the width is fixed at 200 and the height follows the ratio, 200 * 50 / 100
        // = 100, well under the 500 allowed.
        assertEquals(100, measure(width, 200, 500, true));

        FrameLayout cap = new FrameLayout(activity);
        cap.setId(R.id.list);
        // aspectRatioView names an ancestor by id, and aspectWidthRatio 0.5 caps the width at half
        // that ancestor's width: 400 * 0.5 = 200, below the 300 offered.
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height").addAttribute(R.attr.aspectRatioView, "@id/list")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        capped.setImageDrawable(image(100, 50));
        cap.addView(capped);
        // The 400 width comes from these layout params alone, since the frame itself is never
        // measured or laid out.
        cap.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        measure(capped, 300, 300, false);
        assertEquals("half of the 400 wide ancestor", 200, capped.getMeasuredWidth());

        AspectRatioImageView sibling = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height").addAttribute(R.attr.aspectRatioView, "@id/list")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        sibling.setImageDrawable(image(100, 50));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(sibling);
        // The sibling sits in the activity's content view, where no ancestor has the list id, so
        // it sizes as in the first case: 300 wide and 150 high.
        assertEquals("no ancestor has the id, so nothing caps", 150, measure(sibling, 300, 300, false));
    }

    @Test
    public void tintFollowsTheState() {
        // A plain tint color becomes an SRC_IN color filter as soon as the view is built.
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff0000").build());
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // A ColorStateList takes the first matching state set, and the empty last set matches any
        // state, so an unpressed view gets green and a pressed one blue; the filter changes as
        // soon as the pressed state does.
        view.setTint(new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} }, new int[] { Color.BLUE, Color.GREEN }),
                PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /**
     * Lays the view out at 100x100, draws it into a fresh bitmap and returns the pixel at (50, 5),
     * which falls inside the 10 px top inset used below.
     */
    private static int topPixel(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(50, 5);
    }

    @Test
    public void scrimIsDrawnOnlyInTheInsets() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff0000ff").build());
        // Before any insets arrive nothing is drawn, so the pixel stays fully transparent.
        assertEquals(0, topPixel(layout));
        // A 10 px top inset makes the layout draw its blue foreground across that band; the call
        // returns true and turns drawing on.
        assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 0)));
        assertFalse(layout.willNotDraw());
        assertEquals(Color.BLUE, topPixel(layout));

        // Without insetForeground there is no scrim drawable, so the layout stays marked as not
        // drawing even after it receives insets.
        ScrimInsetsFrameLayout plain = new ScrimInsetsFrameLayout(activity, null);
        plain.fitSystemWindows(new Rect(0, 10, 0, 0));
        assertTrue("no scrim drawable, nothing to draw", plain.willNotDraw());
    }

    /**
     * Row holder that asks for a divider only when its text is longer than one character; in
     * dividerOffsets only row 2, "long", does.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean showDivider() {
            return ((TextView) itemView).getText().length() > 1;
        }
    }

    @Test
    public void dividerOffsets() {
        RecyclerView list = new RecyclerView(activity, null);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new Holder(new TextView(activity));
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
                ((TextView) holder.itemView).setText(position == 2 ? "long" : "s");
                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(decoration);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect offsets = new Rect();
        decoration.getItemOffsets(offsets, list.getChildAt(0), list, null);
        // The same Rect is reused for every row, so each call must set all four sides rather than
        // add to what a previous call left.
        assertEquals(new Rect(), offsets);
        decoration.getItemOffsets(offsets, list.getChildAt(1), list, null);
        assertEquals("the second row gets the edge offset", new Rect(0, padding, 0, 0), offsets);
        decoration.getItemOffsets(offsets, list.getChildAt(2), list, null);
        // Read from the theme's listDivider, so the expected gap follows whatever divider the
        // theme supplies.
        int divider = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.listDivider }).getDrawable(0).getIntrinsicHeight();
        assertEquals("a row that shows its divider makes room for it", new Rect(0, padding + divider, 0, 0), offsets);
        decoration.getItemOffsets(offsets, list.getChildAt(3), list, null);
        assertEquals("the last row gets the edge offset below", new Rect(0, 0, 0, padding), offsets);
        // After a real layout, the gap between rows 1 and 2 must equal padding plus divider
        // height, the same top offset computed for row 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 100, list.getMeasuredHeight());
        assertEquals(list.getChildAt(1).getBottom() + padding + divider, list.getChildAt(2).getTop());
        Bitmap bitmap = Bitmap.createBitmap(100, list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));
        // Rows paint white backgrounds, but this pixel lies in the gap outside every row, so its
        // alpha shows that the decoration drew something there.
        assertTrue("the divider shows in the gap above its row", Color.alpha(bitmap.getPixel(50, list.getChildAt(2).getTop() - 1)) > 0);
    }

    @Test
    public void webViewOffersItsScrollToTheNestedScrollingParent() {
        // consumed totals what the parent takes before the page scrolls; scrolled keeps the last
        // consumed and unconsumed vertical amounts reported after it.
        final int[] consumed = new int[1];
        final int[] scrolled = new int[2];
        // Parent that accepts only vertical nested scrolls and takes half of each vertical delta
        // before the child scrolls.
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] used) {
                used[1] = dy / 2;
                consumed[0] += dy / 2;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                scrolled[0] = dyConsumed;
                scrolled[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN starts a nested scroll with the parent. The move from y 100 to 60 is a 40 px
        // drag upward, dy 40, of which the parent takes 40 / 2 = 20.
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        assertTrue(web.hasNestedScrollingParent());
        web.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
        assertEquals("the parent took half of the 40 px drag", 20, consumed[0]);
        // ACTION_UP ends the nested scroll, so the parent link is released.
        web.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 60, 0));
        assertFalse(web.hasNestedScrollingParent());
        // Dragging down from 100 to 140 gives dy -40: the parent takes -20 first, and with the
        // page at its top the remaining -20 goes back to the parent as unconsumed.
        web.onTouchEvent(MotionEvent.obtain(now, now + 21, MotionEvent.ACTION_DOWN, 10, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(now, now + 22, MotionEvent.ACTION_MOVE, 10, 140, 0));
        assertEquals("at the top the page takes none of a downward drag", 0, scrolled[0]);
        assertEquals("the rest of it goes to the parent", -20, scrolled[1]);
        web.onTouchEvent(MotionEvent.obtain(now, now + 23, MotionEvent.ACTION_UP, 10, 140, 0));
        // With nested scrolling off, a new ACTION_DOWN no longer links the view to the parent.
        web.setNestedScrollingEnabled(false);
        web.onTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_DOWN, 10, 100, 0));
        assertFalse(web.hasNestedScrollingParent());
    }

    @Test
    public void scrollingTextAlwaysCountsAsFocused() {
        // The view reports isFocused as true without taking focus, as hasFocus staying false
        // shows.
        ScrollingTextView text = new ScrollingTextView(activity);
        assertFalse(text.hasFocus());
        assertTrue(text.isFocused());
    }

    @Test
    public void textureLimitsComeOnlyFromAHardwareCanvas() {
        // A bitmap-backed canvas is not hardware accelerated, so it gives no texture limits:
        // maxBitmapWidth stays 0 and the layout turns off drawing after its first pass.
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(activity, null);
        software.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, TextureLimits.maxBitmapWidth);
        assertTrue("drawing stops after the first pass", software.willNotDraw());

        // A RenderNode's RecordingCanvas is hardware accelerated, so onDraw, called directly on
        // it, copies that canvas's maximum bitmap width into TextureLimits, along with a positive
        // height.
        MaxTextureSizeLinearLayout hardware = new MaxTextureSizeLinearLayout(activity, null);
        RenderNode node = new RenderNode("limits");
        node.setPosition(0, 0, 10, 10);
        RecordingCanvas canvas = node.beginRecording();
        hardware.onDraw(canvas);
        node.endRecording();
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxBitmapWidth);
        assertTrue(TextureLimits.maxBitmapHeight > 0);
    }

    @Test
    public void slidingPanelHidesWhenItsFadeEnds() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "150").build());
        // Calling the fade listener directly with a null animation is enough to hide the panel.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void glideFindsTheModuleInTheManifest() {
        // ManifestParser collects the GlideModule entries declared in the manifest metadata.
        // Exactly one must be declared, and it must be GlideConfiguration; Glide.get then has to
        // build Glide with it without throwing.
        java.util.List<com.bumptech.glide.module.GlideModule> modules = new com.bumptech.glide.module.ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        com.bumptech.glide.Glide.get(activity);
    }
}
