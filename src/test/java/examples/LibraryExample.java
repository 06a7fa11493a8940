package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.context.EmptyContext;
import app.context.ScheduledTask;
import app.coroutine.EmptyExecutionContext;
import app.dispatch.BoundedDispatcher;
import app.threading.HandlerDispatcher;
import app.threading.HandlerDisposable;
import app.threading.MainDispatch;
import app.threading.SafeUncaughtHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import l4.h_2;
import l4.l0;
import l4.t0;
import l4.z;

import org.robolectric.util.ReflectionHelpers;

/** Issue 14: the main-thread dispatcher pieces, EmptyContext and the flow-sharing step, each run once. */
public class LibraryExample implements Runnable {
    @Override
    public void run() {
        int sdk = Build.VERSION.SDK_INT;
        try {
            dispatcher();
            sharing();
        } finally {
            setSdk(sdk);
        }
    }

    static void setSdk(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static void dispatcher() {
        Looper main = Looper.getMainLooper();
        for (int sdk : new int[] {35, 26}) {
            setSdk(sdk);
            Handler handler = MainDispatch.createMainHandler(main);
            List<String> ran = new ArrayList<>();
            handler.post(() -> ran.add("posted work"));
            shadowOf(main).idle();
            System.out.println("createMainHandler on API " + sdk + ": async=" + ReflectionHelpers.getField(handler, "mAsynchronous") + ", ran " + ran);
        }
        setSdk(35);

        HandlerDispatcher mainDispatcher = new HandlerDispatcher(MainDispatch.createMainHandler(main));
        BoundedDispatcher bounded = new BoundedDispatcher(mainDispatcher);
        List<Integer> done = new ArrayList<>();
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler((t, e) -> System.out.println("  reported: " + e));
        try {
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
        mainDispatcher.handler.postDelayed(cancelled, 100);
        mainDispatcher.handler.postDelayed(kept, 100);
        new HandlerDisposable(mainDispatcher, cancelled).dispose();
        shadowOf(main).idleFor(Duration.ofSeconds(1));
        System.out.println("HandlerDisposable: after dispose and 1 s, fired " + fired);

        for (int sdk : new int[] {25, 26, 27, 28}) {
            setSdk(sdk);
            SafeUncaughtHandler handler = new SafeUncaughtHandler();
            handler.handleException(EmptyExecutionContext.INSTANCE, new RuntimeException("boom"));
            boolean lookedUp = ReflectionHelpers.getField(handler, "_preHandler") != handler;
            System.out.println("SafeUncaughtHandler on API " + sdk + ": " + (lookedUp ? "looks up the platform pre-handler (this JVM's Thread has none, so nothing is passed)" : "does nothing"));
        }
        setSdk(35);

        EmptyContext context = EmptyContext.INSTANCE;
        System.out.println("EmptyContext: finds itself=" + (context.get(context) == context) + ", minus itself=" + context.minusKey(context) + ", plus empty is itself=" + (context.plus(EmptyCoroutineContext.INSTANCE) == context));
    }

    /** Runs a suspend call that does not suspend, from Java. */
    public static final Continuation<Unit> DONE = new Continuation<Unit>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
        }
    };

    /** An upstream flow emitting 1f, 2f, 3f. */
    public static final h_2 UPSTREAM = (collector, continuation) -> {
        for (float f = 1; f <= 3; f++) {
            collector.emit(f, continuation);
        }
        return Unit.INSTANCE;
    };

    private static void sharing() {
        t0 shared = new t0(1);
        z step = new z(0, UPSTREAM, shared, 0f);
        for (l0 command : l0.values()) {
            step.run(command, DONE);
            System.out.println("sharing command " + command + ": shared replay " + shared.replayCache);
        }
    }
}
