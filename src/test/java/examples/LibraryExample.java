/*
 * Prints how several app library pieces behave under Robolectric, one step at a time: main-thread
 * dispatch and error handling, one flow-sharing run, file-system and rule-lookup helpers,
 * AppUtils' small utilities, and the SwitchSupplier values. Several steps depend on
 * Build.VERSION.SDK_INT, which setSdk overwrites by reflection. run saves the starting value and
 * restores it in finally, so later tests see the real one. Tasks posted to the main looper run
 * only when the shadow looper is told to run them.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.config.Defaults;
import app.endpoint.SwitchSupplier;
import app.filesystem.SystemFileSystem;
import app.util.AppUtils;

import app.context.EmptyContext;
import app.context.ScheduledTask;
import app.coroutine.EmptyExecutionContext;
import app.dispatch.BoundedDispatcher;
import app.threading.HandlerDispatcher;
import app.threading.HandlerDisposable;
import app.threading.MainDispatch;
import app.threading.SafeUncaughtHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import l4.h_2;
import l4.l0;
import l4.t0;
import l4.z;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.robolectric.util.ReflectionHelpers;

/**
 * The main-thread dispatcher pieces, EmptyContext, the flow-sharing step, SystemFileSystem,
 * AppUtils and SwitchSupplier, each run once.
 */
public class LibraryExample implements Runnable {
    @Override
    public void run() {
        int sdk = Build.VERSION.SDK_INT;
        try {
            dispatcher();
            sharing();
            fileSystem();
            utils();
            switches();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            setSdk(sdk);
        }
    }

    /**
     * SDK_INT is static final; ReflectionHelpers writes it anyway, so code that branches on the
     * API level sees the chosen value.
     */
    static void setSdk(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static void dispatcher() {
        Looper main = Looper.getMainLooper();
        // API 35 and 26 are compared; the reflected mAsynchronous field shows whether
        // createMainHandler built an asynchronous Handler on each.
        for (int sdk : new int[] {35, 26}) {
            setSdk(sdk);
            Handler handler = MainDispatch.createMainHandler(main);
            List<String> ran = new ArrayList<>();
            handler.post(() -> ran.add("posted work"));
            // The posted work runs only when the paused main looper is idled.
            shadowOf(main).idle();
            System.out.println("createMainHandler on API " + sdk + ": async=" + ReflectionHelpers.getField(handler, "mAsynchronous") + ", ran " + ran);
        }
        // The later steps assume API 35 again.
        setSdk(35);

        HandlerDispatcher mainDispatcher = MainDispatch.mainDispatcher;
        BoundedDispatcher bounded = new BoundedDispatcher(mainDispatcher);
        List<Integer> done = new ArrayList<>();
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        // Task 5's exception is expected to reach this thread's uncaught-exception handler,
        // swapped for a printer here and restored in finally.
        thread.setUncaughtExceptionHandler((t, e) -> System.out.println("  reported: " + e));
        try {
            // Each task records its index before task 5 throws, so done shows which tasks ran even
            // when one failed.
            for (int i = 0; i < 20; i++) {
                int n = i;
                bounded.dispatch(EmptyExecutionContext.INSTANCE, () -> {
                    done.add(n);
                    if (n == 5) {
                        throw new IllegalStateException("task 5 failed");
                    }
                });
            }
            System.out.println("DispatchRunnable: 20 tasks queued on the bounded dispatcher");
            // One runOneTask call is one main-loop turn; the later print slices done from index
            // 16, so it expects tasks 0 to 15 in the first turn and the other four in the second.
            shadowOf(main).runOneTask();
            System.out.println("  first main-loop turn ran tasks " + done + ", then handed back to the main loop");
            shadowOf(main).runOneTask();
            System.out.println("  second turn ran the rest: " + done.subList(16, done.size()));
        } finally {
            thread.setUncaughtExceptionHandler(previous);
        }

        List<String> fired = new ArrayList<>();
        ScheduledTask cancelled = () -> fired.add("cancelled task");
        ScheduledTask kept = () -> fired.add("kept task");
        // Both tasks are posted 100 ms ahead on the same handler; disposing one before the looper
        // advances 1 s shows which of the two still fires.
        mainDispatcher.handler.postDelayed(cancelled, 100);
        mainDispatcher.handler.postDelayed(kept, 100);
        new HandlerDisposable(mainDispatcher, cancelled).dispose();
        shadowOf(main).idleFor(Duration.ofSeconds(1));
        System.out.println("HandlerDisposable: after dispose and 1 s, fired " + fired);

        for (int sdk : new int[] {25, 26, 27, 28}) {
            setSdk(sdk);
            SafeUncaughtHandler handler = new SafeUncaughtHandler();
            handler.handleException(EmptyExecutionContext.INSTANCE, new RuntimeException("boom"));
            // The check treats _preHandler still pointing at the handler itself as not looked up,
            // and any other value as looked up.
            boolean lookedUp = ReflectionHelpers.getField(handler, "_preHandler") != handler;
            System.out.println("SafeUncaughtHandler on API " + sdk + ": " + (lookedUp ? "looks up the platform pre-handler (this JVM's Thread has none, so nothing is passed)" : "does nothing"));
        }
        // Put back to API 35 after the loop left it at 28.
        setSdk(35);

        EmptyContext context = EmptyContext.INSTANCE;
        // Checks get with itself as key, minusKey of itself, and that adding the empty coroutine
        // context returns the same instance.
        System.out.println("EmptyContext: finds itself=" + (context.get(context) == context) + ", minus itself=" + context.minusKey(context) + ", plus empty is itself=" + (context.plus(EmptyCoroutineContext.INSTANCE) == context));
    }

    /** Runs a suspend call that does not suspend, from Java. */
    public static final Continuation<Unit> DONE = new Continuation<Unit>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        // Results are dropped, so DONE suits only calls that finish without suspending; a resumed
        // value or exception would go unseen.
        @Override
        public void resumeWith(Object result) {
        }
    };

    /** An upstream flow emitting 1f, 2f, 3f. */
    public static final h_2 UPSTREAM = (collector, continuation) -> {
        // The float counter runs 1, 2, 3 inclusive; each emit gets the same continuation, and
        // returning Unit ends the collection without suspending.
        for (float f = 1; f <= 3; f++) {
            collector.emit(f, continuation);
        }
        return Unit.INSTANCE;
    };

    private static void sharing() {
        t0 shared = new t0(1);
        z step = new z(0, UPSTREAM, shared, 0f);
        // Every command constant runs in declaration order against the same step and shared
        // object, and the replay cache is printed after each, so each command's effect shows.
        for (l0 command : l0.values()) {
            step.run(command, DONE);
            System.out.println("sharing command " + command + ": shared replay " + shared.replayCache);
        }
    }

    /** Rules sorted bytewise, each ended by a newline, as findMatchingRule reads them. */
    public static final byte[] RULES = "ac\nco.uk\ncom\nuk\n".getBytes(StandardCharsets.UTF_8);

    public static byte[][] labels(String host) {
        String[] parts = host.split("\\.");
        byte[][] labels = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            labels[i] = parts[i].getBytes(StandardCharsets.UTF_8);
        }
        return labels;
    }

    private static void fileSystem() throws Exception {
        StringBuilder kinds = new StringBuilder();
        // Each kind is constructed and its container class name printed; the copy constructor
        // given null is then asked for its kind.
        for (int kind : new int[] {0, 5, 6, 7, 8, 9, 10, 11, 12}) {
            kinds.append(' ').append(kind).append('=').append(new SystemFileSystem(kind).construct().getClass().getSimpleName());
        }
        System.out.println("SystemFileSystem containers:" + kinds + "; copy kind " + new SystemFileSystem((SystemFileSystem) null).getKind() + ", DEFAULT " + Defaults.DEFAULT);
        for (String host : new String[] {"www.example.co.uk", "shop.com", "x.ac", "a.co", "b.org"}) {
            byte[][] labels = labels(host);
            // findMatchingRule is asked once for every start index, so each host prints one result
            // per label.
            for (int i = 0; i < labels.length; i++) {
                System.out.print(i == 0 ? "findMatchingRule " + host + ":" : ",");
                System.out.print(" from " + i + " " + SystemFileSystem.Companion.findMatchingRule(RULES, labels, i));
            }
            System.out.println();
        }
        byte[] alpn = SystemFileSystem.Companion.encodeProtocols(Arrays.asList(Protocol.HTTP_1_0, Protocol.HTTP_1_1, Protocol.HTTP_2));
        // Bytes below 0x20 are shown as |, so the non-printing bytes in the encoding stand out in
        // the printed text.
        System.out.println("encodeProtocols(http/1.0, http/1.1, h2): " + Arrays.toString(alpn) + " = " + new String(alpn, StandardCharsets.ISO_8859_1).replaceAll("[\\x00-\\x1f]", "|"));

        SystemFileSystem fs = Defaults.DEFAULT;
        File dir = Files.createTempDirectory("fslib").toFile();
        // The parent folders new/deep do not exist yet, so this shows openSink writing to a path
        // whose folders are missing.
        File out = new File(dir, "new/deep/out.txt");
        try (BufferedSink sink = Okio.buffer(fs.openSink(out))) {
            sink.writeUtf8("written through openSink");
        }
        System.out.println("openSink into missing dirs: " + read(out));
        File target = new File(dir, "book.json");
        // A stale target and a .tmp source are prepared so atomicMove replaces an existing file;
        // the print checks the target's text and whether the source remains.
        Files.write(target.toPath(), "old".getBytes());
        Files.write(new File(dir, "book.json.tmp").toPath(), "new".getBytes());
        fs.atomicMove(new File(dir, "book.json.tmp"), target);
        System.out.println("atomicMove over an existing file: target=" + read(target) + ", source left=" + fs.fileExists(new File(dir, "book.json.tmp")));
        // Moving a source that does not exist; an exception thrown here would end run.
        fs.atomicMove(new File(dir, "missing"), new File(dir, "other"));
        // deleteRecursively runs on the temp dir and then on a path that never existed;
        // dir.delete() then removes the directory if it was left behind, and otherwise does
        // nothing.
        fs.deleteRecursively(dir);
        System.out.println("deleteRecursively: dir kept=" + dir.exists() + ", left " + Arrays.toString(dir.list()));
        fs.deleteRecursively(new File(dir, "none"));
        dir.delete();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Builds a Response with no network call; a non-null requestCacheControl sets the request's
     * Cache-Control, and headers are name, value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Response response(int code, String requestCacheControl, String... headers) {
        Request.Builder request = new Request.Builder().url("http://127.0.0.1/book");
        if (requestCacheControl != null) {
            request.header("Cache-Control", requestCacheControl);
        }
        Response.Builder response = new Response.Builder().request(request.build()).protocol(Protocol.HTTP_1_1).code(code).message("m");
        for (int i = 0; i < headers.length; i += 2) {
            response.header(headers[i], headers[i + 1]);
        }
        return response.build();
    }

    /** A resource whose close prints, or throws when failure is given. */
    public static AutoCloseable closing(String name, Exception failure) {
        return () -> {
            System.out.println("  closing " + name);
            if (failure != null) {
                throw failure;
            }
        };
    }

    private static void utils() throws Exception {
        AppUtils u = AppUtils.INSTANCE;
        // The map mixes normal pairs with an empty value, a null value and an empty key, so the
        // printed query string shows how each is treated; HashMap iteration is not insertion
        // order.
        HashMap<String, String> params = new HashMap<>();
        params.put("book", "42");
        params.put("chapter", "7");
        params.put("empty", "");
        params.put("none", null);
        params.put("", "x");
        System.out.println("buildQueryString: " + u.buildQueryString(params));
        System.out.println("sha1Hex(\"abc\"): " + u.sha1Hex("abc".getBytes()));
        // The 0-, 1-, 2- and 3-byte inputs cover each padding case ("", "TQ==", "TWE=", "TWFu" in
        // standard Base64), and the last is multi-byte UTF-8; each result is compared with
        // Android's NO_WRAP output and decoded back.
        for (String text : new String[] {"", "M", "Ma", "Man", "chapter 1: héllo wörld ✓"}) {
            String mine = u.base64Encode(text.getBytes(StandardCharsets.UTF_8));
            String android = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            System.out.println("base64 " + mine + " same as Android's=" + mine.equals(android) + ", decodes back=" + u.base64Decode(mine).equals(text));
        }
        // Null on the left, on the right, on both sides, and then two plain strings.
        System.out.println("compareNullable: (null,a)=" + u.compareNullable(null, "a") + " (a,null)=" + u.compareNullable("a", null) + " (null,null)=" + u.compareNullable(null, null) + " (a,b)=" + u.compareNullable("a", "b"));
        // Each row is status, request Cache-Control, then response headers: plain 200, 500 and
        // 404, a 302 with and without max-age, a 307 with a far Expires date, and no-store on the
        // response and on the request.
        Object[][] cases = {
            {200, null, new String[0]}, {500, null, new String[0]}, {404, null, new String[0]},
            {302, null, new String[0]}, {302, null, new String[] {"Cache-Control", "max-age=60"}},
            {307, null, new String[] {"Expires", "Thu, 01 Jan 2099 00:00:00 GMT"}},
            {200, null, new String[] {"Cache-Control", "no-store"}}, {200, "no-store", new String[0]},
        };
        StringBuilder cacheable = new StringBuilder("isCacheable:");
        for (Object[] c : cases) {
            Response r = response((Integer) c[0], (String) c[1], (String[]) c[2]);
            cacheable.append(' ').append(c[0]).append(Arrays.toString((String[]) c[2])).append(c[1] == null ? "" : "req:" + c[1]).append('=').append(u.isCacheable(r.request(), r));
        }
        System.out.println(cacheable);
        // The lower-case "get" shows whether method matching is case-sensitive.
        System.out.println("isWriteMethod: GET=" + u.isWriteMethod("GET") + " HEAD=" + u.isWriteMethod("HEAD") + " POST=" + u.isWriteMethod("POST") + " OPTIONS=" + u.isWriteMethod("OPTIONS") + " get=" + u.isWriteMethod("get"));
        // Inputs probe halves, values past the int range (3e9 is above 2147483647) and the long
        // range (1e19 is above about 9.22e18), and NaN.
        System.out.println("roundToInt: 2.5=" + u.roundToInt(2.5) + " -2.5=" + u.roundToInt(-2.5) + " 3e9=" + u.roundToInt(3e9) + " -3e9=" + u.roundToInt(-3e9) + " NaN=" + u.roundToInt(Double.NaN)
                + "; roundFloat: 1.5f=" + u.roundFloat(1.5f) + " 1e10f=" + u.roundFloat(1e10f) + " NaN=" + u.roundFloat(Float.NaN)
                + "; roundToLong: 1e19=" + u.roundToLong(1e19) + " -0.5=" + u.roundToLong(-0.5) + " NaN=" + u.roundToLong(Double.NaN));
        System.out.println("closeResource without a pending exception:");
        // With no pending exception, the resource is just closed.
        u.closeResource(closing("book stream", null), null);
        RuntimeException pending = new RuntimeException("read failed");
        System.out.println("closeResource with a pending exception:");
        // The close failure meets a pending exception here; the next call closes with the pending
        // exception itself, which Throwable.addSuppressed would refuse since an exception cannot
        // suppress itself, and the print lists what pending collected.
        u.closeResource(closing("book stream", new IllegalStateException("close failed")), pending);
        u.closeResource(closing("book stream", pending), pending);
        System.out.println("  pending exception's suppressed: " + Arrays.toString(pending.getSuppressed()));
        // A null resource with a pending exception.
        u.closeResource(null, pending);
    }

    private static void switches() {
        StringBuilder kinds = new StringBuilder("SwitchSupplier:");
        // Kinds 0 to 6 each give a Long, a String or a List; kind 1's Long is a delay printed in
        // hours by dividing milliseconds by 3,600,000, and other Longs are printed as clock
        // readings.
        for (int kind = 0; kind <= 6; kind++) {
            Object value = new SwitchSupplier(kind).invoke();
            kinds.append(" kind ").append(kind).append(' ');
            if (value instanceof Long) {
                kinds.append(kind == 1 ? "delay " + (Long) value / 3600000.0 + " h" : "clock " + value + " ms");
            } else if (value instanceof String) {
                kinds.append("text of ").append(((String) value).length()).append(" chars");
            } else {
                // Any other value is taken as a List of Strings with at least two entries, so a
                // shorter list or another type would throw here.
                List<?> list = (List<?>) value;
                kinds.append("list of ").append(list.size()).append(" texts of ").append(((String) list.get(0)).length()).append('/').append(((String) list.get(1)).length()).append(" chars");
            }
            kinds.append(';');
        }
        System.out.println(kinds);
        // Log lines under the tag Ralrotix are echoed with any path ending in fslib plus digits,
        // the temp-directory prefix used in fileSystem, shown as DIR so the output does not depend
        // on the temp path.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("Ralrotix")) {
            System.out.println("log: " + item.msg.replaceAll("/\\S*/fslib\\d+", "DIR"));
        }
    }
}
