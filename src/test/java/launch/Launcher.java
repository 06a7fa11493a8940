/*
 * Plays a scripted session of the app under Robolectric from the command line. main stores the
 * session path in a system property and runs Host through JUnit; Runner reads the same property
 * while it builds the resource APK, and Host starts the gateway, replays the file line by line and
 * settles the main looper after each line. The static gateway field is shared by Host's test and
 * the host commands, which may stop and replace it. Each session line is echoed with ">> ",
 * evaluated scripts with "<< " and host observations with "== ".
 */
package launch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.web.SystemBarsController;

import com.ralrotix.literature.MainActivity;

import gateway.GatewayServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric is the host and this class plays the page. It starts the gateway
 * stand-in, points the built-in nodes at it (ralrotix.endpoints; GATEWAY stands for its URL), runs
 * MainActivity through its lifecycle and sends each line of the session file to the RalrotixNative
 * interface, printing every script the activity evaluates in its WebView and each warning the app
 * logs (!!). A line with "host" is the host's own action: wait (ms of device time), back (to a
 * showing dialog, else the activity), answer (the page's reply to the last script that asked),
 * navigate (the page client's answer for a main-frame URL), state (what the page cannot see), stop,
 * start, relaunch, finish (then only relaunch), files (prints the bundle store), loadError (a main-frame load error for
 * the current URL), crash (the default handler gets an exception), received (what the gateway got),
 * or gateway (adConfig, bundle dir + version, or up false/true). An argument that is not a file
 * names a Runnable example.
 */
public final class Launcher {
    /**
     * Shared by run() and the "up" command, which stops the server and, when up is true, replaces
     * it with a new one on the same port; when up is false the field keeps the stopped server.
     */
    static GatewayServer gateway;

    public static void main(String[] args) throws Exception {
        // JUnit builds Runner and Host itself, so the path travels by system property; args[0] is
        // required.
        System.setProperty("launch.session", args[0]);
        Result result = JUnitCore.runClasses(Host.class);
        // Prints every failure's stack trace; the exit status is 0 only when every test passed.
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric with the app package; a session opening with {"host":"noBuiltIn"} gets it without web/index.html. */
    public static final class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            // Cloned so that changing the APK path leaves the superclass's properties object
            // untouched.
            Properties properties = (Properties) super.getBuildSystemApiProperties().clone();
            Path session = Paths.get(System.getProperty("launch.session"));
            try {
                // The copy is made only for a regular file whose text starts exactly with that
                // JSON, with no leading space; a class name given instead of a file skips it.
                if (Files.isRegularFile(session) && Files.readString(session).startsWith("{\"host\":\"noBuiltIn\"}")) {
                    // Writes a copy of the resource APK that has every entry except
                    // assets/web/index.html, then points android_resource_apk at the copy; the
                    // temp file is deleted when the JVM exits.
                    Path apk = Files.createTempFile("app", ".ap_");
                    apk.toFile().deleteOnExit();
                    try (ZipFile in = new ZipFile(properties.getProperty("android_resource_apk"));
                         ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
                        for (ZipEntry entry : Collections.list(in.entries())) {
                            if (!entry.getName().equals("assets/web/index.html")) {
                                // Entries are re-created by name only, so they are written with
                                // default entry settings while their contents are streamed
                                // unchanged.
                                out.putNextEntry(new ZipEntry(entry.getName()));
                                in.getInputStream(entry).transferTo(out);
                            }
                        }
                    }
                    properties.setProperty("android_resource_apk", apk.toString());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return properties;
        }
    }

    @RunWith(Runner.class)
    @Config(instrumentedPackages = "app.endpoint.SwitchSupplier") // its clocks read device time
    public static final class Host {
        /**
         * Null after a "finish" line until "relaunch"; observe() checks for that before touching
         * the activity.
         */
        private ActivityController<MainActivity> controller;
        /**
         * The last script printed, so a repeated last evaluation prints only once; cleared on each
         * new load so the same script prints again after a reload.
         */
        private String lastScript;
        /**
         * Index of the first ShadowLog entry not yet examined, so each log line is considered only
         * once across calls.
         */
        private int logsSeen;

        @Test
        public void run() throws Exception {
            // Started here, in the sandbox's class loader, so that the host lines reach this server.
            gateway = GatewayServer.start(0);
            // Replaces every GATEWAY in ralrotix.endpoints (which defaults to just GATEWAY) with
            // the server's URL before launch() runs; port 0 lets the system choose a free port.
            System.setProperty("ralrotix.endpoints", System.getProperty("ralrotix.endpoints", "GATEWAY").replace("GATEWAY", gateway.url()));
            try {
                play();
            } finally {
                // The server is stopped even when play() throws.
                gateway.stop();
            }
        }

        private void play() throws Exception {
            String session = System.getProperty("launch.session");
            // A session argument that is not a regular file is taken as a class name: its Runnable
            // runs instead of the line loop, and the looper then settles for 500 ms.
            if (!Files.isRegularFile(Paths.get(session))) {
                ((Runnable) Class.forName(session).getDeclaredConstructor().newInstance()).run();
                settle(500);
                return;
            }
            launch();
            List<String> lines = Files.readAllLines(Paths.get(session), StandardCharsets.UTF_8);
            for (String line : lines) {
                // Blank lines are skipped without settling.
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Each line must be a JSON object, or JSONException ends the session.
                JSONObject message = new JSONObject(line);
                System.out.println(">> " + line);
                if (message.has("host")) {
                    host(message);
                } else {
                    Object bridge = shadowOf(activity().webView).getJavascriptInterface("RalrotixNative");
                    // postMessage is reached by reflection and given the raw line, including any
                    // settleMs or other keys.
                    bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, line);
                }
                // A line's settleMs overrides the 1500 ms quiet period that otherwise follows
                // every line.
                settle(message.optLong("settleMs", 1500));
            }
            // A session that ended with "finish" has a null controller and skips this teardown.
            if (controller != null) {
                controller.pause().stop().destroy();
                settle(300);
            }
        }

        private MainActivity activity() {
            return controller.get();
        }

        private void launch() {
            // setup() runs create, start, resume and visible; observe() then catches the first
            // load at once.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            System.out.println("== MainActivity started");
            observe();
        }

        private void host(JSONObject message) throws Exception {
            switch (message.getString("host")) {
                case "wait":
                    // Advances the device clock by the given milliseconds and runs the tasks that
                    // fall due, without waiting in wall-clock time.
                    ShadowLooper.idleMainLooper(message.getLong("ms"), java.util.concurrent.TimeUnit.MILLISECONDS);
                    break;
                case "back": {
                    // A showing dialog gets the key (down and up); otherwise the activity does.
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        // KeyEvent(0, 4) is ACTION_DOWN and (1, 4) is ACTION_UP for KEYCODE_BACK;
                        // the non-short-circuit & makes sure the up event is sent even when the
                        // down event is not consumed.
                        System.out.println("== dialog consumes back: " + (dialog.dispatchKeyEvent(new KeyEvent(0, 4)) & dialog.dispatchKeyEvent(new KeyEvent(1, 4))));
                    } else {
                        // A changed evaluate callback after onBackPressed means the activity
                        // evaluated a script that waits for a reply; an unchanged one is reported
                        // as ignored.
                        Object asked = shadowOf(activity().webView).getLastEvaluatedJavascriptCallback();
                        activity().onBackPressed();
                        System.out.println(asked == shadowOf(activity().webView).getLastEvaluatedJavascriptCallback() ? "== back ignored" : "== activity asks the page");
                    }
                    break;
                }
                case "answer":
                    // The page's reply to the last script that asked for one, e.g. "false".
                    shadowOf(activity().webView).getLastEvaluatedJavascriptCallback().onReceiveValue(message.getString("value"));
                    break;
                case "navigate": {
                    // The engine asks the page client before it loads a main-frame URL.
                    WebView view = activity().webView;
                    Uri url = Uri.parse(message.getString("url"));
                    // The request is a dynamic proxy: getUrl returns the parsed URL and every
                    // other method returns TRUE, so boolean queries such as isForMainFrame read as
                    // true. A true answer means the client took over and nothing loads; otherwise
                    // loadUrl records the URL, and the next observe() plays its start and finish.
                    if (shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, (WebResourceRequest) Proxy.newProxyInstance(
                            getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                            (proxy, method, args) -> method.getName().equals("getUrl") ? url : Boolean.TRUE))) {
                        System.out.println("== shell refuses " + url);
                    } else {
                        view.loadUrl(url.toString());
                    }
                    break;
                }
                case "state":
                    state();
                    break;
                case "stop":
                    // Stop pauses first and start resumes last, matching the lifecycle order.
                    controller.pause().stop();
                    break;
                case "start":
                    controller.start().resume();
                    break;
                case "crash":
                    // Calls whichever default handler is installed directly, on the current
                    // thread, so no thread actually dies.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("host crash"));
                    break;
                case "received":
                    System.out.println("gateway heartbeats " + gateway.heartbeats() + "\ngateway reports " + gateway.reports());
                    break;
                case "finish":
                    // The activity is destroyed and the controller dropped, so observe() prints
                    // nothing more until a relaunch.
                    controller.pause().stop().destroy();
                    controller = null;
                    break;
                case "relaunch":
                    if (controller != null) {
                        controller.pause().stop().destroy();
                    }
                    // Lets the old activity's teardown work drain before the new one is built.
                    settle(300);
                    launch();
                    break;
                case "files":
                    Path root = activity().getFilesDir().toPath().resolve("ralrotix_web");
                    // Files.walk throws NoSuchFileException when ralrotix_web does not exist yet.
                    // Paths print in sorted order relative to the files directory, and each
                    // manifest.json is followed by its contents.
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                            System.out.println("   " + root.getParent().relativize(p) + (p.endsWith("manifest.json") ? " " + Files.readString(p) : ""));
                        }
                    }
                    break;
                case "loadError": {
                    WebView view = activity().webView;
                    // Uses the view's current URL, with the same proxy as navigate, so the error
                    // reads as a main-frame failure for that page.
                    Uri url = Uri.parse(view.getUrl());
                    shadowOf(view).getWebViewClient().onReceivedError(view, (WebResourceRequest) Proxy.newProxyInstance(
                            getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                            (proxy, method, args) -> method.getName().equals("getUrl") ? url : Boolean.TRUE), new WebResourceError() {
                                public int getErrorCode() {
                                    return WebViewClient.ERROR_CONNECT;
                                }

                                public CharSequence getDescription() {
                                    return "net::ERR_CONNECTION_REFUSED";
                                }
                            });
                    break;
                }
                default:
                    // The gateway keys are independent, so one line may combine them, and they are
                    // applied in this order: up, then adConfig, then bundle. "up" always stops the
                    // server first and restarts it on the old port so that the URL the app was
                    // given stays valid.
                    if (message.has("up")) {
                        int port = gateway.port();
                        gateway.stop();
                        gateway = message.getBoolean("up") ? GatewayServer.start(port) : gateway;
                    }
                    if (message.has("adConfig")) {
                        gateway.setAdConfig(message.getJSONObject("adConfig").toString());
                    }
                    if (message.has("bundle")) {
                        // A bundle line must also carry version, or getString throws.
                        gateway.setBundle(new java.io.File(message.getString("bundle")), message.getString("version"));
                    }
            }
        }

        /** Prints the crash handler, content views, title, clipboard, toast, last started intent, dialog and bars. */
        private void state() {
            MainActivity a = activity();
            // The root is the content frame's first child; its children are listed by class name,
            // with a TextView's text quoted.
            ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
            StringBuilder content = new StringBuilder(root.getClass().getSimpleName());
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                content.append(i == 0 ? "[" : ",").append(child.getClass().getSimpleName());
                if (child instanceof TextView) {
                    content.append(" \"").append(((TextView) child).getText()).append('"');
                }
            }
            ClipData clip = ((ClipboardManager) a.getSystemService("clipboard")).getPrimaryClip();
            Intent intent = shadowOf(a).peekNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(a.getWindow(), root);
            System.out.println("== state handler=" + Thread.getDefaultUncaughtExceptionHandler().getClass().getSimpleName()
                    + " content=" + content + "] title=" + a.getTitle()
                    + " clipboard=" + (clip == null ? null : clip.getItemAt(0).getText())
                    + " toast=" + ShadowToast.getTextOfLatestToast()
                    + " intent=" + (intent == null ? null : intent.getAction() + " " + intent.getData())
                    + " dialog=" + (dialog == null || !dialog.isShowing() ? null : shadowOf((AlertDialog) dialog).getMessage()
                            + " positive=" + shadowOf(((AlertDialog) dialog).getButton(-1)).getOnClickListener().getClass().getSimpleName())
                    + " askingPage=" + a.backPressHandled
                    + " scrims=" + color(root.getChildAt(0)) + "/" + color(root.getChildAt(2))
                    + " lightBars=" + bars.isAppearanceLightStatusBars() + "/" + bars.isAppearanceLightNavigationBars()
                    + " prefs=" + new TreeMap<>(a.getSharedPreferences("system_bar_colors", 0).getAll()));
        }

        private static String color(View scrim) {
            // A ColorDrawable background prints as hex through SystemBarsController.formatHex; any
            // other background, or none, prints "-".
            return scrim.getBackground() instanceof ColorDrawable ? SystemBarsController.formatHex(((ColorDrawable) scrim.getBackground()).getColor()) : "-";
        }

        /** Runs the main looper task by task, and lets worker threads finish, printing each script. */
        private void settle(long quietMs) throws InterruptedException {
            observe();
            // The quiet period restarts whenever a pass ran any main-looper task, so settle
            // returns only after quietMs of wall time with no such work. For example, with quietMs
            // 1500 and a worker that posts at 1000 ms, it returns no earlier than about 2500 ms.
            long quietUntil = System.currentTimeMillis() + quietMs;
            while (System.currentTimeMillis() < quietUntil) {
                boolean ran = false;
                ShadowLooper main = shadowOf(Looper.getMainLooper());
                while (!main.isIdle()) {
                    main.runOneTask();
                    // Observing after every task catches each evaluated script before the next one
                    // replaces it as the shadow's last.
                    observe();
                    ran = true;
                }
                if (ran) {
                    quietUntil = System.currentTimeMillis() + quietMs;
                }
                Thread.sleep(20);
            }
        }

        private void observe() {
            // Nothing is observed before the activity and its WebView exist, or after a finish.
            if (controller == null || activity().webView == null) {
                return;
            }
            WebView webView = activity().webView;
            ShadowWebView shadow = shadowOf(webView);
            String url = shadow.getLastLoadedUrl();
            if (url != null) {
                // Cleared once seen, so that loading the same URL again shows as a new load.
                ReflectionHelpers.setField(shadow, "lastUrl", null);
                lastScript = null;
                System.out.println("== WebView loads " + url);
                // The engine's part: the page starts and finishes loading.
                WebViewClient client = shadow.getWebViewClient();
                client.onPageStarted(webView, url, null);
                client.onPageFinished(webView, url);
            }
            // Only entries at WARN or above, with a tag starting with Ralrotix or equal to
            // AppWebShell, are printed after "!! ", with the throwable and one level of cause.
            for (List<ShadowLog.LogItem> logs = ShadowLog.getLogs(); logsSeen < logs.size(); logsSeen++) {
                ShadowLog.LogItem log = logs.get(logsSeen);
                Throwable error = log.throwable;
                if (log.type >= Log.WARN && log.tag.matches("Ralrotix.*|AppWebShell")) {
                    System.out.println("!! " + log.tag + " " + log.msg + (error == null ? "" : ": " + error + (error.getCause() == null ? "" : " <- " + error.getCause())));
                }
            }
            String script = shadow.getLastEvaluatedJavascript();
            if (script != null && !script.equals(lastScript)) {
                lastScript = script;
                // Scripts longer than 300 characters are cut to 300 and marked "...", except those
                // starting with window.__, which print in full.
                System.out.println("<< " + (script.length() > 300 && !script.startsWith("window.__") ? script.substring(0, 300) + "..." : script));
            }
        }
    }
}
