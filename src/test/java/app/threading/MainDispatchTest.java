/*
 * Checks the main-thread dispatch pieces under Robolectric's main looper: the handler that
 * MainDispatch creates, a BoundedDispatcher layered on MainDispatch.mainDispatcher,
 * HandlerDisposable cancellation, and the API-level branch of SafeUncaughtHandler. SDK_INT is
 * rewritten by reflection to reach version branches, and restoreSdk puts 35 back after every test
 * so later tests see the normal level. Tasks run only when the test drives the looper, so each
 * step's effect is asserted right after runOneTask, idle or idleFor.
 */
package app.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.context.ScheduledTask;
import app.coroutine.EmptyExecutionContext;
import app.dispatch.BoundedDispatcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainDispatchTest {
    private final Looper main = Looper.getMainLooper();

    /**
     * Build.VERSION.SDK_INT is a static final field, so it is overwritten through
     * ReflectionHelpers.
     */
    private static void sdk(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    @After
    public void restoreSdk() {
        sdk(35);
    }

    @Test
    public void mainHandlerIsAsyncAndRunsPostedWorkBelowAndFrom28() {
        // 26 lies below API 28 and 35 above it, so both creation branches are covered; either way
        // the posted task runs and the handler is asynchronous.
        for (int level : new int[] {26, 35}) {
            sdk(level);
            Handler handler = MainDispatch.createMainHandler(main);
            List<Integer> ran = new ArrayList<>();
            handler.post(() -> ran.add(level));
            shadowOf(main).idle();
            assertEquals(List.of(level), ran);
            assertTrue((Boolean) ReflectionHelpers.getField(handler, "mAsynchronous"));
        }
    }

    @Test
    public void drainReportsFailureGoesOnAndHandsBackAfter16() {
        List<Throwable> reported = new ArrayList<>();
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        // Task failures go to the current thread's uncaught handler, so the test installs a
        // collector and restores the previous handler in finally.
        thread.setUncaughtExceptionHandler((t, e) -> reported.add(e));
        try {
            BoundedDispatcher bounded = new BoundedDispatcher(MainDispatch.mainDispatcher);
            List<Integer> ran = new ArrayList<>();
            for (int i = 0; i < 20; i++) {
                int n = i;
                // Twenty tasks are queued, and task 3 throws.
                bounded.dispatch(EmptyExecutionContext.INSTANCE, () -> {
                    ran.add(n);
                    if (n == 3) {
                        throw new IllegalStateException("task 3");
                    }
                });
            }
            // One looper task runs a batch of 16, continuing past the failure of task 3, then
            // hands the looper back; the second looper task runs the remaining 4. The single
            // failure is reported exactly once.
            shadowOf(main).runOneTask();
            assertEquals(16, ran.size());
            shadowOf(main).runOneTask();
            assertEquals(20, ran.size());
            assertEquals(1, reported.size());
            assertEquals("task 3", reported.get(0).getMessage());
        } finally {
            thread.setUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void disposeRemovesOnlyThatPendingPost() {
        HandlerDispatcher dispatcher = new HandlerDispatcher(MainDispatch.createMainHandler(main));
        List<String> fired = new ArrayList<>();
        // Two posts share the same delay, and dispose must remove only the one whose runnable it
        // was given.
        ScheduledTask cancelled = () -> fired.add("cancelled");
        dispatcher.handler.postDelayed(cancelled, 100);
        dispatcher.handler.postDelayed(() -> fired.add("kept"), 100);
        new HandlerDisposable(dispatcher, cancelled).dispose();
        shadowOf(main).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("kept"), fired);
    }

    @Test
    public void preHandlerIsConsultedOnApi26And27Only() {
        // Levels 25 to 28 bracket the 26 and 27 branch. _preHandler holds the handler itself
        // unless a lookup happened, which occurs only at 26 and 27.
        for (int level = 25; level <= 28; level++) {
            sdk(level);
            SafeUncaughtHandler handler = new SafeUncaughtHandler();
            handler.handleException(EmptyExecutionContext.INSTANCE, new RuntimeException("boom"));
            Object lookup = ReflectionHelpers.getField(handler, "_preHandler");
            if (level == 26 || level == 27) {
                // looked up; this JVM's Thread has no getUncaughtExceptionPreHandler
                assertNotSame(handler, lookup);
            } else {
                assertSame(handler, lookup);
            }
        }
    }
}
