// Stand-in for the support library's Preference: a row with a title and a summary.
package android.support.v7.preference;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {
    final Context context;
    String key;
    CharSequence title;
    CharSequence summary;
    private TextView summaryView;

    Preference(Context context) {
        this.context = context;
    }

    /** Sets the summary. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }

    View createView() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(context);
        titleView.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
        titleView.setText(title);
        summaryView = new TextView(context);
        summaryView.setText(summary);
        row.addView(titleView);
        row.addView(summaryView);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
        return row;
    }

    /**
     * Does nothing here, whereas the library's performClick notifies the preference's click
     * listener and may start its intent.
     */
    void performClick() {
    }
}
