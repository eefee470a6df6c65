package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

import app.config.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;

import server.ShopServer;

/**
 * Base of the app's tests: each test runs the app under Robolectric against the stand-in server,
 * started in-process on a free port (the app finds it through the server.url property).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ShopServer server;
    private static ShopServer current;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.fromFile(Paths.get(ShopServer.DEFAULT_DATA)).start(0);
        current = server;
        freshConfig();
        freshLibraries();
        System.setProperty("server.url", server.url());
        // the system creates the providers that the manifest declares when the app starts
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // a device without the framework's credential service (before Android 14): androidx.credentials
        // hands its requests to the provider that the manifest names (Robolectric's service never answers)
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * ConfigManager is a process-wide singleton that keeps the context it was first asked with: as in
     * the app, each test's first screen creates it.
     */
    public static void freshConfig() {
        try {
            Field instance = ConfigManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new app process starts without FileProvider's cache of the last one's folders, and without
     * the Picasso that the last one made on its own (now deleted) folders.
     */
    private static void freshLibraries() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
            Field picasso = Picasso.class.getDeclaredField("singleton");
            picasso.setAccessible(true);
            picasso.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the app's requests have answered and nothing more is due. */
    public static void settle() {
        long end = System.currentTimeMillis() + 10_000;
        int quiet = 0;
        while (quiet < 12 && System.currentTimeMillis() < end) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && !requestsInFlight();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** A request of the app is on its way: OkHttp names the thread that runs a call after its url, or the server is answering. */
    private static boolean requestsInFlight() {
        if (current != null && current.active.get() > 0) return true;
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        Thread[] threads = new Thread[root.activeCount() + 16];
        int count = root.enumerate(threads, true);
        for (int i = 0; i < count; i++) {
            // (timers of earlier tests' screens may still call their own, stopped, servers)
            if (current != null && threads[i].getName().startsWith("OkHttp " + current.url() + "/")) return true;
        }
        return false;
    }

    /** Lets app time pass (debounces, timers), then settles. */
    public static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** Gives a seeded user a session on the stand-in server and stores it as the login screen does. */
    public void signIn(String username) {
        String token = server.state.newToken(username);
        ConfigManager config = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        config.setUsername(username);
        config.setToken(token);
        freshConfig();
    }

    /** Starts the activity that the app asked to start last (null when none), and settles. */
    @SuppressWarnings("unchecked")
    public static Activity startNext() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) return null;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The texts the screen shows: every visible TextView under the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
