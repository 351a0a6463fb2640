package com.mivorio.dev492494.app702616;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.AudioServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does: the application, the home screen, then each home entry in turn.
 * Prints what each screen shows and saves a screenshot of it under target/screens/.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        HttpServer server = AudioServer.start(AudioServer.DEFAULT_PORT, new File("stubs/server/files"));
        try {
            Host host = new Host();
            // The device's browser: an activity that opens web links.
            ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
            IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addCategory(Intent.CATEGORY_DEFAULT);
            web.addDataScheme("https");
            web.addDataScheme("http");
            shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, web);
            System.out.println("Application: " + host.app.getClass().getName());
            Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            host.settle();
            show("home", home);
            ListView list = (ListView) home.findViewById(R.id.list);
            for (int position = 0; position < list.getCount(); position++) {
                View row = list.getChildAt(position);
                System.out.println("== tap \"" + list.getItemAtPosition(position) + "\"");
                list.performItemClick(row, position, position);
                Intent next = shadowOf(host.app).getNextStartedActivity();
                if (next == null) {
                    System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
                } else if (next.getComponent() != null) {
                    Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    host.settle();
                    screen.invalidateOptionsMenu();
                    host.settle();
                    String name = next.getComponent().getShortClassName().substring(1);
                    show(name, screen);
                    if (screen instanceof TrackListAdapter.TrackSelectListener) {
                        System.out.println("== tap the first track, then next");
                        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
                        host.play(400);
                        screen.findViewById(R.id.next).performClick();
                        host.play(400);
                        show(name + "-playing", screen);
                        screen.findViewById(R.id.pause).performClick();
                        host.settle();
                    }
                } else {
                    System.out.println("   opens " + next.getData());
                }
            }
        } finally {
            server.stop(0);
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("[" + name + "] " + String.join(" | ", Host.texts(activity.getWindow().getDecorView())));
        File file = new File("target/screens/" + name + ".png");
        Host.screenshot(activity, file);
        System.out.println("   screenshot " + file);
    }
}
