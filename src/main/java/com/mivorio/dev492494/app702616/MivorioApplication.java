/*
 * Application subclass that installs multidex support, creates an Otto event bus, and publishes
 * the resources and the application context in static fields. During onCreate it also sets up the
 * connectivity, ad and email helpers.
 */
package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.otto.Bus;

public class MivorioApplication extends AirBopApplication {
    private Bus bus;
    private static Resources resources;
    static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate runs, loads the secondary dex files before any other
        // app code.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.bus = new Bus();
        // These statics stay null until onCreate has run.
        resources = getResources();
        appContext = getApplicationContext();
        // Reading the holders' instances makes the singletons initialize now
        ConnectivityHelper connectivityHelper = ConnectivityHelper.Holder.INSTANCE;
        AdHelper.init(this);
        EmailHelper emailHelper = EmailHelper.Holder.INSTANCE;
    }
}
