/*
 * Builds the environment each Robolectric test runs in. It resets the app's static state, creates
 * the two bound services and registers their binders so bindService reaches those very instances.
 * It also starts a local HTTP server whose pages tests set with serve. Tests then move time on
 * with settle, waitFor and idleFor, which all loop over step: idle the main looper, deliver each
 * queued started-service intent, then idle again. A host is made in @Before and closed in @After,
 * which frees port 8089 for the next test.
 */
package com.ixlerel.dev2092.app92505;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's host for tests, as Android would join it: the screens bind the real AudioService and
 * AudioCacheService, the services the app starts are run (IntentServices one at a time on their worker thread),
 * every data source plays for two seconds, and a server on 127.0.0.1:8089 answers the app's remote entries.
 */
final class TestHost implements AutoCloseable {

    /**
     * The length in milliseconds that the shadow media player reports for every data source.
     */
    static final int DURATION = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * Services other than the two bound ones are created on their first intent and reused for
     * later intents, one instance per class.
     */
    private final Map<Class<?>, Service> intentServices = new HashMap<>();
    /**
     * This map is concurrent because the server's handler thread reads it while the test thread
     * adds pages. Keys are request paths without any query.
     */
    private final Map<String, Page> pages = new ConcurrentHashMap<>();
    private final HttpServer server;
    /**
     * Shared by every service, so each onStartCommand gets a start id one above the previous
     * delivery.
     */
    private int startId;

    /**
     * A canned response. delayMillis holds the handler thread back before anything is sent.
     */
    static final class Page {
        final int status;
        final String type;
        final byte[] body;
        final long delayMillis;

        Page(final int status, final String type, final byte[] body, final long delayMillis) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.delayMillis = delayMillis;
        }
    }

    TestHost() throws Exception {
        // Runs first, so the services built below see no statics left over from an earlier test.
        clearStatics();
        // Every data source reports a 2000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        final Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // Binding with this intent hands out the binder of the instance created above, so screens
        // and tests see one cache service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cacheIntent));
        // AudioService is matched by component name alone, so any intent naming it binds to
        // audioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        // A backlog of 0 lets HttpServer pick its default. Creating the server fails if an earlier
        // host on this port was not closed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            // Only the path is matched, so query strings are ignored. An unknown path gets a 404
            // with body "missing".
            final Page page = pages.get(exchange.getRequestURI().getPath());
            try {
                // The sleep happens on the server thread before any header is sent, so the client
                // sees a slow server.
                if (page != null && page.delayMillis > 0) Thread.sleep(page.delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            final byte[] body = page != null ? page.body : "missing".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", page != null ? page.type : "text/plain");
            // An empty body passes 0 here, which HttpServer treats as a chunked response of any
            // length; it then ends with nothing written.
            exchange.sendResponseHeaders(page != null ? page.status : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Every host serves this one-entry playlist, whose entry is titled Listed Track and points
        // at /listed.mp3.
        serve("/list.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Listed Track\nhttp://127.0.0.1:8089/listed.mp3\n");
    }

    void serve(final String path, final int status, final String type, final String body) {
        serve(path, status, type, body.getBytes(StandardCharsets.UTF_8), 0);
    }

    void serve(final String path, final int status, final String type, final byte[] body, final long delayMillis) {
        pages.put(path, new Page(status, type, body, delayMillis));
    }

    /** Opens a screen as its launcher would, and lets it settle. */
    <T extends Activity> ActivityController<T> open(final Class<T> screen) {
        final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /** Runs what the app started (services, tasks, broadcasts) until nothing is left to do. */
    void settle() {
        int quiet = 0;
        // Stops after 5 rounds in a row with nothing delivered, or after 400 rounds. The 10 ms
        // pause in each round lets background threads such as the server and tasks get on.
        for (int round = 0; round < 400 && quiet < 5; round++) {
            // Any delivery resets the quiet count, since a service started now may post work or
            // start others.
            quiet = step() ? 0 : quiet + 1;
            pause(10);
        }
    }

    /** Settles until the condition holds (10 s at most) and tells whether it did. */
    boolean waitFor(final BooleanSupplier condition) {
        // 1000 rounds of at least 10 ms each give the 10 s limit.
        for (int round = 0; round < 1000; round++) {
            if (condition.getAsBoolean()) return true;
            step();
            pause(10);
        }
        // One last check after the final round, so a condition met by that round's step still
        // counts.
        return condition.getAsBoolean();
    }

    /** Moves the clock on, as time passes while a track plays. */
    void idleFor(final long millis) {
        // Advances the main looper's clock, running posts that fall due within the span, such as
        // playback progress, and then settles what they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private boolean step() {
        // Idling first runs posted work that may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        boolean worked = false;
        Intent intent;
        // Drains the queue; deliveries that start further services add to it and are picked up by
        // the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            worked = true;
        }
        // Runs what the delivered intents posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return worked;
    }

    /**
     * Hands a started service its intent: the bound services directly, an IntentService on its worker. The host
     * also lists the intents of bindService calls, which carry no action: those start nothing.
     */
    void deliver(final Intent intent) {
        final String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // A null action marks an intent recorded from bindService, which must not reach
            // onStartCommand.
            if (intent.getAction() != null) audioService.onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            if (intent.getAction() != null) cacheService.onStartCommand(intent, 0, ++startId);
        } else {
            try {
                final Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                Service service = intentServices.get(cls);
                if (service == null) {
                    // The instance is built and created once, with the intent that first names its
                    // class.
                    service = Robolectric.buildService(cls, intent).create().get();
                    intentServices.put(cls, service);
                }
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // IntentService only queues the intent on its own looper; idling that looper
                    // handles it before step goes on. One service's intents are therefore handled
                    // one at a time, in order.
                    idleWorker((IntentService) service);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idleWorker(final IntentService service) throws ReflectiveOperationException {
        // The worker looper is IntentService's private field, so it is read by reflection.
        final Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        shadowOf((Looper) field.get(service)).idle();
    }

    /** The rows the screen's track list shows, as "title - description". */
    static String[] rows(final Activity screen) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        final RecyclerView.Adapter adapter = list.getAdapter();
        // A list without an adapter yields an empty array.
        final String[] rows = new String[adapter == null ? 0 : adapter.getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            // A fresh holder is built and bound for each position, so rows scrolled off screen are
            // read too.
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows[i] = text(holder.itemView, R.id.row_title) + " - " + text(holder.itemView, R.id.row_description);
        }
        return rows;
    }

    static String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void pause(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // stop(0) closes at once without waiting for open exchanges, freeing the port.
        server.stop(0);
    }

    /** The app keeps some state in statics, which outlive a test in the host: start each test from none. */
    private static void clearStatics() throws Exception {
        final Field receivers = LocalBroadcastManager.class.getDeclaredField("mInstance");
        receivers.setAccessible(true);
        // Nulls LocalBroadcastManager's singleton so receivers registered in an earlier test are
        // gone.
        receivers.set(null, null);
        for (Class<?> cls : new Class<?>[]{AudioCacheService.class, AudioService.class, AdHelper.class,
                Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.class,
                Audioplayer_1578415263_6233a70266_3dbe8c01df_PlaylistManager.class}) {
            for (Field field : cls.getDeclaredFields()) {
                // Only static, non-final reference fields are nulled. Primitives and constants
                // keep their values.
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())
                        && !java.lang.reflect.Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
