package com.mivorio.dev492494.app702616;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through the setContentView() hook, puts up
 * the toolbar with an Up arrow when the home screen is the parent, and hands the toolbar colour
 * to the screen once it is built.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        // getTitle() may be null, and the result then reads "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The screens the home screen lists. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Told the toolbar's colour (-1 for none) and the text colour on it (-1 for the theme's). */
    protected void onToolbarSwatchReady(int rgb, int textColor) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up below.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The Up arrow shows only when isParentReachable() is true; onOptionsItemSelected
                // uses the same test.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate; -1 is passed when no toolbar was set up.
        onToolbarSwatchReady(toolbar != null ? ThemeUtils.getThemeColor(this, R.attr.colorPrimary) : -1, -1);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        // The action bar is null when the screen has no toolbar, and then only the window title
        // changes.
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP returns to a running home screen and closes the screens above it, instead
            // of stacking a new one.
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
