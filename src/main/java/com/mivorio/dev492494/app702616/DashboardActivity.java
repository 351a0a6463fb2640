package com.mivorio.dev492494.app702616;

/**
 * Base of the dashboard screens, which lead on to the app's other screens.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
