/*
 * Sends periodic heartbeats that report foreground usage, and sometimes an integrity payload,
 * through the secure gateway. start marks usage active and posts the listener on the main thread.
 * scheduleHeartbeat runs a HeartbeatTask on a single daemon-thread executor. sendHeartbeat holds
 * lock while it snapshots UsageTracker and sends the request. On a code-0 reply it advances the
 * tracker baselines and takes the next interval and integrity flag from the server. stop pauses
 * the cycle; release ends it and shuts the executor down, after which start and scheduleHeartbeat
 * do nothing.
 */
package app.endpoint;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import analytics.Analytics;
import collections.CollectionUtils;
import util.JsonFields;
import config.AppInfo;
import flags.FeatureFlags;
import core.FailedResult;
import core.Result;
import task.TaskRunnable;
import text.StringUtils;
import app.util.AppUtils;

import com.beizi.fusion.HeartbeatTask;
import com.ralrotix.literature.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

public final class HeartbeatClient {
    /**
     * Monotonic milliseconds (SwitchSupplier kind 0), compared with nextIntegrityCheckAt to decide
     * when integrity data is due.
     */
    public final Function0 clock;
    public final SecureGatewayClient api;
    public final Context appContext;
    public volatile String appVersion;
    /**
     * Returns a random delay from 14,400,000 to 43,200,000 ms (4 to 12 h), added to clock after
     * each integrity payload is sent.
     */
    public final Function0 elapsedClock;
    public final ExecutorService executor;
    public volatile boolean integrityRequired;
    public final Object lock;
    public final Handler mainHandler;
    /**
     * Clock time in ms when integrity data is next attached; it starts at 0.
     */
    public volatile long nextIntegrityCheckAt;
    public final TaskRunnable listener;
    public final String sessionId;
    /**
     * Delay between beats in ms: 30 s at first, then 15 to 300 s as each successful reply sets it.
     */
    public volatile long heartbeatIntervalMs;
    public volatile boolean running;
    public volatile boolean stopped;
    public final UsageTracker usageTracker;

    public HeartbeatClient(MainActivity activity, SecureGatewayClient secureGatewayClient) {
        Handler handler = new Handler(Looper.getMainLooper());
        UsageTracker usageTracker = new UsageTracker();
        Function0 clockSupplier = new SwitchSupplier(0);
        Function0 delaySupplier = new SwitchSupplier(1);
        this.api = secureGatewayClient;
        this.mainHandler = handler;
        this.usageTracker = usageTracker;
        this.clock = clockSupplier;
        this.elapsedClock = delaySupplier;
        Context applicationContext = activity.getApplicationContext();
        this.appContext = applicationContext;
        this.executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
        this.lock = new Object();
        // A random UUID with its dashes removed, giving 32 hex characters that stay fixed for this
        // client's life.
        this.sessionId = StringUtils.replace(UUID.randomUUID().toString(), "-", "");
        this.heartbeatIntervalMs = 30000;
        this.appVersion = "2026.09.12.005";
        this.listener = new TaskRunnable(this, 1);
        // Registers a gateway reward callback that sends a detailed heartbeat (LazyProvider kind
        // 0) whenever it is invoked.
        secureGatewayClient.rewardCallback = new LazyProvider(this, 0);
    }

    public final void sendHeartbeat(boolean detailed) {
        try {
            synchronized (this.lock) {
                ForegroundUsageSample snapshot = this.usageTracker.snapshot();
                long now = ((Number) this.clock.invoke()).longValue();
                // Integrity data is attached when the caller asks for detail, when the last reply
                // required it, or once the random delay has run out.
                boolean includeIntegrity = detailed || this.integrityRequired || now >= this.nextIntegrityCheckAt;
                JSONObject put = new JSONObject().put("sessionId", this.sessionId).put("netType", this.api.connectivity.networkType()).put("activeSeconds", snapshot.activeSeconds).put("readSeconds", snapshot.readSeconds);
                if (includeIntegrity) {
                    put.put("integrity", buildIntegrityPayload());
                }
                Object response;
                try {
                    response = this.api.request("client.heartbeat", put, false, this.appVersion);
                } catch (Throwable th) {
                    // A request failure is kept as a FailedResult instead of being thrown, so a
                    // network error only skips the updates below.
                    response = new FailedResult(th);
                }
                if (!(response instanceof FailedResult)) {
                    JSONObject jSONObject = (JSONObject) response;
                    // Only code 0 counts as acknowledged; a missing code reads as -1 and changes
                    // nothing.
                    if (jSONObject.optInt("code", -1) == 0) {
                        UsageTracker tracker = this.usageTracker;
                        synchronized (tracker) {
                            // Baselines move by the seconds just reported, capped at the totals.
                            // E.g. baseline 100 and total 300 reports 120, so the baseline becomes
                            // min(300, 220) = 220 and 80 s remain for the next beat.
                            tracker.activeBaseline = Math.min(snapshot.activeTotalSeconds, tracker.activeBaseline + snapshot.activeSeconds);
                            tracker.readBaseline = Math.min(snapshot.readTotalSeconds, tracker.readBaseline + snapshot.readSeconds);
                        }
                        JSONObject optJSONObject = jSONObject.optJSONObject("data");
                        if (optJSONObject != null) {
                            // The server value is clamped to 15-300 s before conversion; e.g. 5
                            // gives 15000 ms and a missing field gives 30000 ms.
                            this.heartbeatIntervalMs = JsonFields.clamp(optJSONObject.optLong("heartbeatIntervalSeconds", 30L), 15L, 300L) * 1000;
                        }
                        // Recomputed on every acknowledged reply, so it stays true only while the
                        // server keeps asking.
                        this.integrityRequired = optJSONObject != null && optJSONObject.optBoolean("integrityRequired", false);
                        // After integrity data is sent, the next one is pushed out by a fresh
                        // random delay. If this beat lacked the data but the server now requires
                        // it, a detailed beat is queued right away.
                        if (includeIntegrity) {
                            this.nextIntegrityCheckAt = ((Number) this.clock.invoke()).longValue() + ((Number) this.elapsedClock.invoke()).longValue();
                        } else if (this.integrityRequired) {
                            scheduleHeartbeat(true);
                        }
                    }
                }
                Throwable failure = Result.exceptionOf(response);
                if (failure != null) {
                    // The failure details are built but not sent anywhere
                    String localizedMessage = failure.getLocalizedMessage();
                    Collections.singletonMap("error", localizedMessage == null ? failure.toString() : localizedMessage);
                    List handlers = Analytics.events;
                }
            }
        } catch (Throwable undeclared) {
            // Checked exceptions such as JSONException pass through unchanged without being
            // declared.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Collects package, signature, installer and version data, plus the FeatureFlags bits and
     * details, into the heartbeat's integrity object.
     */
    public final JSONObject buildIntegrityPayload() throws JSONException {
        Object infoResult;
        try {
            Context context = this.appContext;
            infoResult = AppUtils.buildAppInfo(context);
        } catch (Throwable th) {
            infoResult = new FailedResult(th);
        }
        // If app info cannot be read, FeatureFlags.record is called and a fallback is used: the
        // package name, empty strings and version 0. The payload is still built.
        if (Result.exceptionOf(infoResult) != null) {
            FeatureFlags.record(0, "a-01", true);
            infoResult = new AppInfo(Objects.requireNonNull(this.appContext.getPackageName()), "", "", 0L);
        }
        AppInfo appInfo = (AppInfo) infoResult;
        int flags;
        String detail;
        // Flags and details are read together under FeatureFlags.LOCK so they stay consistent.
        // Details are comma-joined and cut to 512 characters.
        synchronized (FeatureFlags.LOCK) {
            flags = FeatureFlags.flags;
            detail = StringUtils.truncate(512, CollectionUtils.joinToString(FeatureFlags.details, ",", null, null, null, 62));
        }
        // Masking with 4294967295L sends the int flags as an unsigned value; e.g. -1 becomes
        // 4294967295.
        JSONObject put = new JSONObject().put("pkg", appInfo.packageName).put("sig", appInfo.signature).put("team", "").put("installer", appInfo.installer).put("flags", flags & 4294967295L).put("detail", detail);
        long versionCode = appInfo.versionCode;
        // A negative version code is sent as 0.
        put.put("versionCode", versionCode >= 0 ? versionCode : 0L);
        return put;
    }

    /** Counts foreground time and starts the beat cycle; the first beat goes out at once. */
    public final void start() {
        // Calls after release, or while already running, return at once, so repeated start calls
        // do not post the listener twice.
        if (this.stopped || this.running) {
            return;
        }
        this.running = true;
        this.usageTracker.setActive(true);
        this.mainHandler.post(this.listener);
    }

    /** Pauses the cycle and the foreground time while the activity is not visible. */
    public final void stop() {
        this.running = false;
        this.mainHandler.removeCallbacks(this.listener);
        this.usageTracker.setActive(false);
    }

    /** Ends the cycle for good. */
    public final void release() {
        stop();
        this.stopped = true;
        // Once the executor is shut down, later execute calls throw RejectedExecutionException,
        // which scheduleHeartbeat swallows.
        this.executor.shutdown();
    }

    public final void scheduleHeartbeat(boolean detailed) {
        if (this.stopped) {
            return;
        }
        try {
            // A rejected task is dropped silently, so that beat is skipped.
            this.executor.execute(new HeartbeatTask(2, detailed, this));
        } catch (RejectedExecutionException e) {
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
