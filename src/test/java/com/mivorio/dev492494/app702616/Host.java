package com.mivorio.dev492494.app702616;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.AudioServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: it creates the app's services when they are bound
 * or started, delivers each started intent to its service, gives every media source a one-second
 * length, and runs the loopers until the app is quiet.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();
    private int startId;

    Host() {
        // Every source is 1000 ms long with no preparation delay. Tests that play for 1100 ms rely
        // on this to reach a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        bindable(AudioService.class, "com.mivorio.dev492494.app702616.audio.action.START");
        bindable(AudioService.class, AudioService.ACTION_PLAY);
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // The binder comes from the same instance that settle() delivers start commands to, so
        // bound calls and started intents reach one service object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Delivers the started intents and runs every looper until nothing more happens. */
    void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        // Returns only after 8 passes in a row with no work, at least 200 ms given the 25 ms
        // sleep. Work posted from other threads, such as downloads, gets time to arrive. A source
        // of endless work keeps this loop running.
        for (int quiet = 0; quiet < 8; ) {
            boolean busy = false;
            // Drains every intent the app started. startId keeps rising across calls, as the
            // system's does.
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; busy = true) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Iterates a copy, so loopers created while idling do not disturb the loop; the next
            // pass picks them up.
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                // Checked before idle(), so a pass counts as busy only if the looper had work
                // queued.
                if (!shadowOf(looper).isIdle()) {
                    busy = true;
                }
                shadowOf(looper).idle();
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the stand-in audio server, on the port the app's tracks name, around each test. */
    static final class AudioServerRule extends ExternalResource {
        private HttpServer server;

        @Override
        protected void before() throws IOException {
            start();
        }

        @Override
        protected void after() {
            stop();
        }

        void start() throws IOException {
            server = AudioServer.start(AudioServer.DEFAULT_PORT, new File("stubs/server/files"));
        }

        void stop() {
            // Safe to call twice or after a failed start.
            if (server != null) {
                // A delay of 0 closes the server without waiting for open exchanges.
                server.stop(0);
                server = null;
            }
        }
    }

    /** Starts a screen as the system does and lets it settle. */
    <T extends Activity> T open(Class<T> type) {
        // The controller is kept so leave and comeBack can drive the same screen's lifecycle
        // later.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        screens.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** The user leaves the screen: the system pauses and stops it. */
    void leave(Activity screen) {
        // The screen must have come from open(); any other screen has no controller and this line
        // throws NullPointerException.
        screens.get(screen).pause().stop();
        settle();
    }

    /** The user comes back to a screen that was left. */
    void comeBack(Activity screen) {
        screens.get(screen).restart().resume();
        settle();
    }

    /** Long-presses a track's row and chooses the item with this title from the menu that the screen shows. */
    void select(Activity screen, int row, String title) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        settle();
        choose(title);
    }

    /** Chooses the item with this title from the list dialog that shows. */
    void choose(String title) {
        // Works on the newest dialog, which must be an AlertDialog showing a list.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no " + title + " among " + items.getCount() + " choices");
    }

    /** Installs an app that opens links of this scheme. */
    void addLinkHandler(String scheme) {
        ComponentName handler = new ComponentName("org.example." + scheme, "org.example." + scheme + ".Open");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // Both the activity and its filter are needed before a VIEW intent with this scheme
        // resolves to the handler.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    /** Lets playback run on for the given time. */
    void play(long millis) {
        // Advances the main looper's clock by millis, then settle() runs whatever became due
        // elsewhere.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** The texts that the view tree shows, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone hides its whole subtree, so none of its texts are
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the view into a PNG file. */
    static void screenshot(View view, File file) throws IOException {
        file.getParentFile().mkdirs();
        // The view must already be laid out, since createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void screenshot(Activity activity, File file) throws IOException {
        screenshot(activity.getWindow().getDecorView(), file);
    }
}
