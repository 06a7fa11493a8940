/*
 * Runs the web bundle hot-update cycle of MainActivity against TestGateway. A served bundle is
 * downloaded into versions/<version> under the app's web directory, recorded as pending in
 * manifest.json and loaded. An appReady callback naming that version promotes it to stable, while
 * one naming another version rolls back to the previous stable and deletes the new files. Each
 * outcome sends a hotupdate report with ok true or false, and the tests count these before and
 * after because the gateway's report list is shared. Bundles with a wrong digest, an unsafe path
 * or an unsafe version are refused with nothing installed, and a stable version whose files are
 * missing makes launch use the built-in bundle.
 */
package app.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.web.BundleSource;
import app.web.WebBundleException;

import com.ralrotix.literature.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import launch.TestGateway;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import web.AppReadyListener;

/** The hot-update cycle against the gateway stand-in: promote, roll back, refuse a bad bundle. */
@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    static {
        // Touches the gateway so that its class is initialized before any activity is built.
        TestGateway.GATEWAY.getClass();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each file's content names its bundle and file, so the test can tell which download landed
     * where.
     */
    private File bundle(String name, String... files) throws Exception {
        File dir = tmp.newFolder(name);
        for (String file : files) {
            Files.writeString(new File(dir, file).toPath(), "<p>" + name + " " + file + "</p>");
        }
        return dir;
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Idles the main looper and sleeps 20 ms per round so background download work can finish,
        // for at most 500 rounds, then fails if the condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static long hotUpdates(String ok) {
        // Matches each report map by its printed form, so only reports with exactly the keys ok
        // and type are counted.
        return TestGateway.GATEWAY.reports().stream().filter(r -> r.toString().equals("{ok=" + ok + ", type=hotupdate}")).count();
    }

    private static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    @Test
    public void promotesThenRollsBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File web = new File(activity.getFilesDir(), "ralrotix_web");
        // Baseline counts, because earlier tests may already have sent hotupdate reports.
        long promoted = hotUpdates("true");
        long failed = hotUpdates("false");
        TestGateway.GATEWAY.setBundle(bundle("b6", "index.html", "app.js"), "2026.09.12.006");
        // The task 60 s after start downloads the update and loads it as the pending bundle.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        // The pending bundle must be the one currently loaded.
        await(() -> activity.pendingBundle != null && activity.currentBundle == activity.pendingBundle);
        // Files are stored under versions/<version>/ with their relative names.
        assertEquals("<p>b6 app.js</p>", read(new File(web, "versions/2026.09.12.006/app.js")));
        assertEquals("{\"pendingVersion\":\"2026.09.12.006\",\"entry\":\"index.html\"}", read(new File(web, "manifest.json")));
        // The page confirms the pending version, so it is promoted, reported with ok=true, and
        // written as stableVersion in place of pendingVersion.
        new AppReadyListener(activity).invoke("2026.09.12.006", 120, false);
        await(() -> hotUpdates("true") == promoted + 1);
        assertEquals(BundleSource.STABLE, activity.currentBundle.kind);
        assertEquals("{\"stableVersion\":\"2026.09.12.006\",\"entry\":\"index.html\"}", read(new File(web, "manifest.json")));

        TestGateway.GATEWAY.setBundle(bundle("b7", "index.html"), "2026.09.12.007");
        // A direct run of the heartbeat task fetches the next bundle as pending.
        activity.getHeartbeatTask().run();
        await(() -> activity.pendingBundle != null);
        assertTrue(new File(web, "versions/2026.09.12.007/index.html").exists());
        // The page reports another version: back to 006, 007 deleted, one failed report.
        new AppReadyListener(activity).invoke("2026.09.12.999", 120, false);
        await(() -> hotUpdates("false") == failed + 1);
        assertFalse(new File(web, "versions/2026.09.12.007").exists());
        // Rollback keeps 006 as the current bundle and leaves the manifest on the stable version.
        assertEquals("2026.09.12.006", activity.currentBundle.version);
        assertEquals("{\"stableVersion\":\"2026.09.12.006\",\"entry\":\"index.html\"}", read(new File(web, "manifest.json")));
        // Clears the served bundle so that later tests start with no update on offer.
        TestGateway.GATEWAY.setBundle(null, null);
    }

    @Test
    public void badBundleInstallsNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File versions = new File(activity.getFilesDir(), "ralrotix_web/versions");
        // "index.html#x" is announced with its own digest but its URL fetches index.html.
        TestGateway.GATEWAY.setBundle(bundle("sha", "index.html", "index.html#x"), "2026.09.12.008");
        // checkUpdate wraps the underlying failure, and its cause carries the reason and the file
        // name.
        Throwable error = assertThrows(WebBundleException.class, activity.bundleManager::checkUpdate);
        assertEquals("SHA-256 mismatch: index.html#x", error.getCause().getMessage());
        // A backslash in a file path is refused as unsafe.
        TestGateway.GATEWAY.setBundle(bundle("unsafe", "index.html", "a\\b.js"), "2026.09.12.009");
        error = assertThrows(WebBundleException.class, activity.bundleManager::checkUpdate);
        assertEquals("Unsafe path: a\\b.js", error.getCause().getMessage());
        // A directory beside versions that a version of ../<name> would resolve to; its file must
        // survive the refused update.
        File outside = new File(versions.getParentFile(), "2026.09.12.010");
        outside.mkdirs();
        Files.writeString(new File(outside, "keep").toPath(), "kept");
        TestGateway.GATEWAY.setBundle(bundle("escape", "index.html"), "../2026.09.12.010");
        error = assertThrows(WebBundleException.class, activity.bundleManager::checkUpdate);
        assertEquals("Unsafe version: ../2026.09.12.010", error.getCause().getMessage());
        assertEquals("kept", read(new File(outside, "keep")));
        TestGateway.GATEWAY.setBundle(null, null);
        // None of the three refused bundles left a version directory or a manifest behind.
        assertEquals(List.of(), List.of(versions.list()));
        assertFalse(new File(versions.getParentFile(), "manifest.json").exists());
    }

    @Test
    public void stableVersionWithoutItsEntryLaunchesBuiltIn() throws Exception {
        File web = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ralrotix_web");
        web.mkdirs();
        // The manifest is written before the activity is built and names a stable version with no
        // files on disk, so launch cannot use it and falls back to BundleSource.BUILT_IN.
        Files.writeString(new File(web, "manifest.json").toPath(), "{\"stableVersion\":\"2026.09.12.010\",\"entry\":\"index.html\"}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BundleSource.BUILT_IN, activity.currentBundle.kind);
    }
}
