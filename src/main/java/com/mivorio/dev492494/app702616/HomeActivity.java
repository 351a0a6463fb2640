/*
 * Launcher screen that lists titles from one string array and, on a tap, opens the class named at
 * the same position in a parallel array.
 */
package com.mivorio.dev492494.app702616;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher screen: lists the app's entries; a row opens its screen, or runs its store link.
 */
public class HomeActivity extends ActionBarListDashboardActivity {
    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = findViewById(R.id.list);
        // Row positions index both arrays, so the titles and the class names must keep the same
        // length and order.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String className = getResources().getStringArray(R.array.activity_000_classes)[position];
        try {
            Class<?> entry = Class.forName(className);
            // Activity classes are started directly. Any other class needs a no-argument
            // constructor and a public runIntent(Context) method, which is given this screen.
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                entry.getMethod("runIntent", Context.class).invoke(entry.getDeclaredConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, including an exception thrown inside runIntent, is rethrown
            // as an unchecked IllegalStateException that this handler does not catch.
            throw new IllegalStateException("cannot open " + className, e);
        }
    }
}
