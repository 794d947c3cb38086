/*
 * Subclasses get a test server launched by the static block, helpers that post to it and read its
 * /state, and waits that step Robolectric's main looper while real threads run. Activities and
 * IntentServices the app starts do not run by themselves here; nextActivity, waitForActivity,
 * launch and runStartedServices take them from the shadow application and run them.
 * resetProcessState runs after each test, clearing statics and closing the databases so the next
 * test starts as in a fresh process.
 */
package com.valrirel.pysandroid;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.database.DataBaseHelper;
import com.valrirel.pysandroid.database.models.Cashout;
import com.valrirel.pysandroid.utilities.APIHelper;
import com.valrirel.pysandroid.utilities.DownLoadFiles;
import com.valrirel.pysandroid.utilities.HTTPReturn;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the stand-in server (started once, on the port Maven
 * reserved), does the host's part (following started activities and services) and resets the
 * app's process-wide state after each test, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * One server process per JVM, shared by every subclass.
     */
    private static Process server;
    private static File serverLog;

    static {
        // Runs when the class is first loaded, so the server is up before any test method runs.
        startServer();
    }

    /**
     * synchronized together with the null check makes a second call do nothing.
     */
    static synchronized void startServer() {
        if (server == null) {
            serverLog = new File("target/pys-server.log");
            // If pys.port is unset, the command holds null, start() throws, and the launch fails
            // with IllegalStateException.
            server = launchServer(serverLog, System.getProperty("pys.port"));
        }
    }

    /** Starts a stand-in server; its first line names its address. */
    protected static Process launchServer(File log, String port, String... options) {
        try {
            List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/server/server.py", "--port", port));
            command.addAll(Arrays.asList(options));
            // Standard output goes to the log file, which serves both as the ready signal and as
            // the text verificationLink reads; standard error is discarded.
            Process process = new ProcessBuilder(command).redirectOutput(log)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // The hook ends the server when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Waits up to 10 s, reading the log every 50 ms for "serving on"; a server that never
            // prints it fails the launch.
            long end = System.currentTimeMillis() + 10000;
            while (!new String(Files.readAllBytes(log.toPath())).contains("serving on")) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the stand-in server did not start");
                }
                Thread.sleep(50);
            }
            return process;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The base URL comes from its own system property, separate from pys.port.
     */
    protected static String serverUrl() {
        return System.getProperty("pys.server");
    }

    protected static String serverLog() throws Exception {
        return new String(Files.readAllBytes(serverLog.toPath()), StandardCharsets.UTF_8);
    }

    protected static String newEmail() {
        // Eight characters from a random UUID give each test its own user, so tests do not collide
        // on the shared server.
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    protected static JSONObject serverState() throws Exception {
        return new JSONObject(get(serverUrl() + "/state"));
    }

    protected static JSONObject serverUser(String name) throws Exception {
        // Throws JSONException when the server state has no user by that name.
        return serverState().getJSONObject("users").getJSONObject(name);
    }

    protected static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        StringBuilder out = new StringBuilder();
        // A status that has no normal stream makes getInputStream throw; lines are joined back
        // with '\n', so any non-empty result ends in a newline.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            out.append(line).append('\n');
        }
        reader.close();
        return out.toString();
    }

    /** Posts to the server through the app's own API helper, for setting up state the test starts from. */
    protected static JSONObject post(String path, JSONObject body) throws Exception {
        return post(serverUrl(), path, body);
    }

    protected static JSONObject post(String base, String path, JSONObject body) throws Exception {
        HTTPReturn reply = APIHelper.callAPI(base + path, body.toString());
        // An empty body becomes {}, and the status is added under "code", so a timeout gives an
        // object holding only code 408; callers that pass the body on must remove it, as openMain
        // does.
        return new JSONObject(reply.responseString.isEmpty() ? "{}" : reply.responseString).put("code", reply.responseCode);
    }

    /** The main screen as after log-in: the first download stored and the first sync done. */
    protected static MainActivity openMain(String name, String password) throws Exception {
        // Logs in on the server directly to get the reply the log-in screen would pass on.
        JSONObject download = post("/mobile/auth", new JSONObject().put("username", name).put("password", password));
        download.remove("code");
        Shared_Preferences.setUsername(name);
        Intent intent = new Intent(app(), MainActivity.class).putExtra("responseString", download.toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits until no sync is running and the stored revision equals 3.
        waitFor(() -> !MainActivity.synchInProgress && Shared_Preferences.getMacroDbRevision() == 3);
        return main;
    }

    /** Runs the task pictures' downloads that the last sync queued. */
    protected static void downloadPictures() throws Exception {
        // The 300 ms settle lets the sync's queueing land before the check.
        settle(300);
        // runStartedServices() >= 0 always holds; it is in the condition so that started services
        // run on every poll until the queue is empty.
        waitFor(() -> runStartedServices() >= 0 && DownLoadFiles.filesQueued.isEmpty());
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper (its clock going on with the real one) and the app's threads run until the condition holds (20 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round idles the looper for 20 ms of its clock and sleeps 20 ms of real time, so
        // delayed posts and background threads advance together; the condition is checked only
        // after idling, so one already true still costs a round.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Like waitFor without a condition: runs the looper and sleeps in 20 ms steps for the given
     * real time.
     */
    protected static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity the app started, or null. */
    protected static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static Intent waitForActivity(final Class<? extends Activity> type) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Takes started activities in order, dropping those of other types, and stops at the
            // first match; dropped intents are gone for later calls.
            for (Intent intent; (intent = nextActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
        // The class comes from the intent's component, and setup() takes the activity through
        // creation up to resumed and visible.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the services the app started, as Android would, and returns how many ran. */
    protected static int runStartedServices() throws Exception {
        int count = 0;
        // Each service is created and its onHandleIntent is called on this thread; services
        // started during the loop are picked up by the same loop.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; count++) {
            Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildIntentService(type, intent).create().get();
            // getDeclaredMethod looks only at the class itself, so the service class must declare
            // onHandleIntent rather than inherit it; setAccessible is needed because the method is
            // protected.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
        return count;
    }

    /** The link of the last verification e-mail the server "sent" to the user. */
    protected static String verificationLink(String name) throws Exception {
        String marker = "verification link for " + name + ": ";
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for the marker to appear in the log.
        while (!serverLog().contains(marker) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        String log = serverLog();
        // Takes the text after the last occurrence of the marker up to the end of its line, so an
        // earlier e-mail to the same user is not picked.
        return log.substring(log.lastIndexOf(marker) + marker.length()).split("\n")[0];
    }

    /** The user opens the link of a verification e-mail asked for now. */
    protected static void verify(String name) throws Exception {
        // Asks for a fresh e-mail, then opens the logged link with a plain GET, as a browser
        // would.
        post("/mobile/reverify", new JSONObject().put("Username", name));
        get(verificationLink(name));
    }

    protected static void put(String url, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("PUT");
        connection.getOutputStream().write(body);
        connection.getOutputStream().close();
        // Reading the response code sends the request and waits for the reply; the code itself is
        // not used.
        connection.getResponseCode();
    }

    /** A user who signed up on the server; the app holds the user as after log-in. */
    protected static String loggedInUser(boolean verified) throws Exception {
        String name = newEmail();
        JSONObject body = new JSONObject().put("username", name).put("password", "secret1");
        // Sign-up happens on the server only; on the app side, just the stored username is set.
        post("/mobile/user", body);
        if (verified) {
            verify(name);
        }
        Shared_Preferences.setUsername(name);
        return name;
    }

    @After
    public void resetProcessState() throws Exception {
        // Lets pending main-looper work finish before the state it uses is torn down.
        settle(100);
        setStatic(com.valrirel.pysandroid.utilities.Application_Initialization.class, "initialized", false);
        // Both connections are closed before the helper fields are nulled, so the next test opens
        // fresh ones.
        DataBaseHelper.getDatabase().close();
        DataBaseHelper.writeDatabase().close();
        setStatic(DataBaseHelper.class, "myDbHelper", null);
        setStatic(DataBaseHelper.class, "myReadDB", null);
        setStatic(DataBaseHelper.class, "myWriteDB", null);
        setStatic(com.valrirel.pysandroid.activity_logic.Launcher.class, "m_instance", null);
        setStatic(com.valrirel.pysandroid.threads.SelfieTaskComplete.class, "running", false);
        setStatic(com.valrirel.pysandroid.asynchtasks.SelfieUploadTask.class, "running", false);
        MainActivity.synchInProgress = false;
        // Restores the starting values that later tests count on: no sync running, cashout open
        // and an empty download queue.
        Cashout.open = true;
        DownLoadFiles.filesQueued.clear();
        // FileProvider keeps a static cache of path strategies per authority; clearing it stops a
        // later test from using one built on the previous test's context.
        Field providers = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        providers.setAccessible(true);
        ((java.util.Map<?, ?>) providers.get(null)).clear();
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    protected static File snap(Activity activity, String name) throws Exception {
        android.view.View root = activity.getWindow().getDecorView();
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        for (int pass = 0; pass < 2; pass++) { // a layout asked for during layout gets its second pass
            // forceLayout on every view makes measure and layout run in full even where nothing
            // asked for it.
            forceLayout(root);
            // Exact specs of the display size make the picture match the screen.
            root.measure(android.view.View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, android.view.View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                metrics.widthPixels, metrics.heightPixels, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void forceLayout(android.view.View view) {
        view.forceLayout();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                forceLayout(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, and setAccessible lets
        // private statics be reset.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
