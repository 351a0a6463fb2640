/*
 * Abstract dashboard activity base whose subclasses must handle adapter item clicks.
 */
package com.mivorio.dev492494.app702616;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
		implements AdapterView.OnItemClickListener
{

}
