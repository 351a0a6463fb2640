// Stand-in for the support library's LinearLayoutManager: the stub RecyclerView lays its rows out
// in a line; this keeps the orientation and answers position questions from the laid-out rows.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
        orientation = VERTICAL;
    }

    /**
     * Next layout tops this row; the library scrolls just enough.
     */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.getTop() >= top && child.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return -1;
    }
}
