package com.ixlerel.dev2092.app92505;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host (Robolectric): the dashboard, then the first audio screen.
 * Run with {@code mvn -q test -Dtest=AppExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        final HttpServer server = serveLocalPlaylist();
        // The host binds services only to binders it is given: give it the app's real services
        // (the cache service for its plain intent, the audio service for any other).
        final Application app = RuntimeEnvironment.getApplication();
        final Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), startService(AudioCacheService.class, cacheIntent));
        final Intent audioIntent = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), startService(AudioService.class, audioIntent));

        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        System.out.println("== " + dashboard.getTitle());
        final RecyclerView cells = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
        for (int i = 0; i < cells.getChildCount(); i++) {
            System.out.println("cell " + i + ": " + ((TextView) cells.getChildAt(i)).getText());
        }

        cells.getChildAt(0).performClick();
        final Intent next = shadowOf(dashboard).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> screenClass =
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        final Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        runStartedServices(app);

        System.out.println("== " + screen.getTitle());
        final RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        final RecyclerView.Adapter adapter = tracks.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(tracks, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            final View row = holder.itemView;
            System.out.println("track " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }

        System.out.println("controls:");
        printViews(screen.findViewById(R.id.music_controls), "  ");
        server.stop(0);
    }

    /** The screens' remote entries point at 127.0.0.1:8089: serve their playlist there. */
    private static HttpServer serveLocalPlaylist() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/list.m3u", exchange -> {
            final byte[] body = "#EXTM3U\n#EXTINF:-1,Listed Track\nhttp://127.0.0.1:8089/listed.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The host records started services without running them: run the playlist managers (IntentServices). */
    private static void runStartedServices(final Application app) throws Exception {
        for (int round = 0; round < 20; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                final Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().startCommand(0, 1);
                }
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static IBinder startService(final Class<? extends Service> serviceClass, final Intent intent) {
        return Robolectric.buildService(serviceClass, intent).create().get().onBind(intent);
    }

    private static void printViews(final View view, final String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " " + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view.getVisibility() != View.VISIBLE) {
            line += " (hidden)";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
