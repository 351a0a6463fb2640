// Stand-in for the support library's RecyclerView: a LinearLayout that creates and binds a row for
// every adapter position (no recycling), adds the item decorations' offsets around each row's own
// margins while it measures and lays out, and lets the decorations draw under the rows.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * As a LinearLayout, this view has no touch scrolling or flinging, unlike the library's
 * RecyclerView; only scrollToPosition moves it, through scrollTo in onLayout.
 */
public class RecyclerView extends LinearLayout {
    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    /**
     * Ignored here; the library uses this flag to skip laying itself out again when only the
     * adapter's contents change.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        layout.recyclerView = this;
        setOrientation(layout.orientation);
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        populate();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        populate();
    }

    public ViewHolder getChildViewHolder(View child) {
        return ((LayoutParams) child.getLayoutParams()).holder;
    }

    public int getChildLayoutPosition(View child) {
        return getChildViewHolder(child).position;
    }

    @SuppressWarnings("unchecked")
    void populate() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            ViewGroup.LayoutParams given = holder.itemView.getLayoutParams();
            LayoutParams params = given != null ? new LayoutParams(given) : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.holder = holder;
            addView(holder.itemView, params);
        }
        // Offsets are requested once per populate, before the new rows are measured, so the views
        // have no size or position yet; the library requests them during layout. Adding a
        // decoration therefore rebuilds every row.
        Rect offsets = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            for (ItemDecoration decoration : decorations) {
                offsets.setEmpty();
                decoration.getItemOffsets(offsets, child, this, state);
                params.decorInsets.set(params.decorInsets.left + offsets.left, params.decorInsets.top + offsets.top,
                        params.decorInsets.right + offsets.right, params.decorInsets.bottom + offsets.bottom);
            }
        }
        requestLayout();
        invalidate();
    }

    // sign 1 adds each row's decoration insets to its margins, -1 takes them off again.
    private void addDecorInsets(int sign) {
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
            Rect insets = params.decorInsets;
            params.setMargins(params.leftMargin + sign * insets.left, params.topMargin + sign * insets.top,
                    params.rightMargin + sign * insets.right, params.bottomMargin + sign * insets.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        addDecorInsets(1);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        addDecorInsets(-1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        addDecorInsets(1);
        super.onLayout(changed, l, t, r, b);
        addDecorInsets(-1);
        if (layoutManager != null && layoutManager.pendingPosition >= 0 && layoutManager.pendingPosition < getChildCount()) {
            View last = getChildAt(getChildCount() - 1);
            int overflow = Math.max(0, last.getBottom() - getHeight());
            scrollTo(0, Math.min(getChildAt(layoutManager.pendingPosition).getTop(), overflow));
            layoutManager.pendingPosition = -1;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, state);
        }
    }

    public static class State {
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {
        ViewHolder holder;
        final Rect decorInsets = new Rect();

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
        int orientation = VERTICAL;
        int pendingPosition = -1;
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Discards every row and creates new view holders, whereas the library rebinds
                // existing holders in its next layout pass.
                recyclerView.populate();
            }
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.setEmpty();
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }
}
