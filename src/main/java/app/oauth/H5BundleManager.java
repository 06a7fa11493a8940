/*
 * Picks and maintains the H5 web bundle a page loads, using a version store (the second field)
 * whose lock field is the root directory with one subdirectory per version. prepareBundle runs at
 * startup: it removes .tmp directories, drops stored versions not newer than the built-in one, and
 * returns the stable bundle or the packaged asset page. checkUpdate prefers a pending version, and
 * otherwise asks the gateway for a manifest and installs a newer build through the file system
 * field before recording it. markPendingAsStable promotes a pending version. Each of these casts
 * the four fields to the first constructor's types.
 */
package app.oauth;

import android.content.pm.PackageManager;

import collections.CollectionUtils;
import collections.EmptyList;
import app.endpoint.AdConfigClient;
import app.endpoint.SecureGatewayClient;
import app.filesystem.SystemFileSystem;
import app.filesystem.VersionUtils;
import files.FileUtils;
import logging.Logger;
import ranges.IntSpan;
import ranges.IntRangeIterator;
import core.FailedResult;
import core.Result;
import ad.reward.RewardException;
import text.StringUtils;
import util.JsonFields;
import app.web.BundleSource;
import app.web.LaunchBundle;
import app.web.UpdatePolicy;
import app.web.WebBundleException;
import app.web.WebBundleState;
import app.web.WebManifestResponse;
import app.web.WebResource;

import com.baidu.oauth.sdkbqt.view.WebViewActivity;
import com.ss.android.downloadlib.activity.WebSocketConnectCallback;
import com.ralrotix.literature.MainActivity;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds four values whose meaning depends on the constructor; with the first one it manages the H5 bundle.
 */
public final class H5BundleManager {
    /**
     * Which object each field holds depends on the constructor used.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public H5BundleManager(MainActivity mainActivity, WebSocketConnectCallback webSocketConnectCallback, SystemFileSystem systemFileSystem, AdConfigClient adConfigClient) {
        this.first = mainActivity;
        this.second = webSocketConnectCallback;
        this.third = systemFileSystem;
        this.fourth = adConfigClient;
    }

    /**
     * Returns a launch bundle for a pending or freshly installed version, or null when there is
     * nothing newer to load.
     */
    public final LaunchBundle checkUpdate() throws PackageManager.NameNotFoundException, RewardException, IOException, NoSuchAlgorithmException, WebBundleException, JSONException {
        WebSocketConnectCallback webSocketConnectCallback = (WebSocketConnectCallback) this.second;
        WebBundleState state = webSocketConnectCallback.loadVersionInfo();
        String nativeVersionName = state.stableVersion;
        // With no stable version yet, comparisons use the built-in version name.
        if (nativeVersionName == null) {
            nativeVersionName = "2026.09.12.005";
        }
        String pendingVersion = state.pendingVersion;
        BundleSource bundleSource = BundleSource.PENDING;
        // A pending version is used only when it is newer than the current one; otherwise the
        // server is asked.
        if (pendingVersion != null) {
            if (!VersionUtils.isNewer(pendingVersion, nativeVersionName)) {
                pendingVersion = null;
            }
            if (pendingVersion != null) {
                // Returns null without contacting the server if the pending entry file is missing.
                return resolveEntry(bundleSource, pendingVersion, state.entry);
            }
        }
        AdConfigClient adConfigClient = (AdConfigClient) this.fourth;
        SecureGatewayClient secureGatewayClient = adConfigClient.api;
        // h5Version and currentWebVersion both carry the current version name.
        JSONObject requestBody = new JSONObject().put("appId", "xiaoyugang").put("platform", "android").put("nativeVersion", 4).put("bridgeVersion", 7).put("h5Version", nativeVersionName).put("currentWebVersion", nativeVersionName).put("channel", "official");
        JSONObject response = secureGatewayClient.request("app.version.check", requestBody, false, null);
        int code = response.optInt("code", 0);
        String message = response.optString("message", "ok");
        // A response without a code counts as success; any other code aborts with
        // IllegalStateException carrying the code and message.
        if (code != 0) {
            throw new IllegalStateException(("Version check failed: " + code + " " + message).toString());
        }
        JSONObject data = response.optJSONObject("data");
        // A response without a data object is treated as no update.
        if (data == null) {
            Logger.warn("Invalid version response");
            return null;
        }
        boolean hasUpdate = data.optBoolean("hasUpdate", false);
        String webVersion = JsonFields.optStringOrNull("webVersion", data);
        // buildNo is null both when the key is absent and when it is JSON null.
        Long buildNo = (data.has("buildNo") && !data.isNull("buildNo")) ? Long.valueOf(data.optLong("buildNo")) : null;
        Integer minNativeVersion = JsonFields.optIntOrNull("minNativeVersion", data);
        Integer minBridgeVersion = JsonFields.optIntOrNull("minBridgeVersion", data);
        String entry = JsonFields.optStringOrNull("entry", data);
        String updateType = data.optString("updateType", "none");
        Boolean force = JsonFields.optBooleanOrNull("force", data);
        Integer gray = JsonFields.optIntOrNull("gray", data);
        JSONArray resourcesArray = data.optJSONArray("resources");
        EmptyList emptyList = EmptyList.INSTANCE;
        List list;
        if (resourcesArray != null) {
            IntSpan indices = JsonFields.until(0, resourcesArray.length());
            ArrayList resources = new ArrayList(CollectionUtils.sizeOrDefault(indices));
            IntRangeIterator it = indices.iterator();
            while (it.hasMore) {
                // getString throws JSONException when path or sha256 is missing; type defaults to
                // other and size to 0.
                JSONObject item = resourcesArray.getJSONObject(it.nextInt());
                String path = item.getString("path");
                String type = item.optString("type", "other");
                long size = item.optLong("size", 0L);
                String sha256 = item.getString("sha256");
                JSONArray urlsArray = item.optJSONArray("urls");
                List urls;
                if (urlsArray != null) {
                    IntSpan urlIndices = JsonFields.until(0, urlsArray.length());
                    ArrayList urlList = new ArrayList(CollectionUtils.sizeOrDefault(urlIndices));
                    IntRangeIterator urlIterator = urlIndices.iterator();
                    while (urlIterator.hasMore) {
                        urlList.add(urlsArray.getString(urlIterator.nextInt()));
                    }
                    urls = urlList;
                } else {
                    // Resources without urls share the EmptyList singleton.
                    urls = emptyList;
                }
                resources.add(new WebResource(path, type, size, sha256, urls));
            }
            list = resources;
        } else {
            list = emptyList;
        }
        JSONObject policyJson = data.optJSONObject("updatePolicy");
        // Without updatePolicy the manifest carries null, and each policy field is null when
        // absent.
        UpdatePolicy updatePolicy = policyJson != null ? new UpdatePolicy(JsonFields.optBooleanOrNull("autoDownload", policyJson), JsonFields.optBooleanOrNull("wifiOnly", policyJson), JsonFields.optIntOrNull("maxRetry", policyJson), JsonFields.optBooleanOrNull("allowBackgroundDownload", policyJson), JsonFields.optStringOrNull("switchTiming", policyJson)) : null;
        WebManifestResponse manifest = new WebManifestResponse(hasUpdate, webVersion, buildNo, minNativeVersion, minBridgeVersion, entry, updateType, force, gray, list, updatePolicy);
        // Only an update flagged resource_list or resource_manifest goes on; for example,
        // hasUpdate true with updateType none returns null.
        if (!(hasUpdate && (updateType.equals("resource_list") || updateType.equals("resource_manifest")))) {
            return null;
        }
        // The current build number is made of the digits of the current version name.
        StringBuilder sb = new StringBuilder();
        // Example: "2026.09.12.005" gives 20260912005. It falls back to 0 when the digits do not
        // parse as a long.
        int length = nativeVersionName.length();
        for (int i = 0; i < length; i++) {
            char ch = nativeVersionName.charAt(i);
            if (Character.isDigit(ch)) {
                sb.append(ch);
            }
        }
        Long parsedBuild = StringUtils.toLongOrNull(sb.toString());
        long currentBuildNo = parsedBuild != null ? parsedBuild.longValue() : 0L;
        // With a buildNo, the update applies only when it exceeds the current build, so a server
        // buildNo equal to the digits of the current name returns null. Without a buildNo, it
        // applies only when webVersion is present and differs from the current name.
        if (buildNo == null ? webVersion == null || webVersion.equals(nativeVersionName) : buildNo.longValue() <= currentBuildNo) {
            return null;
        }
        // Every failure in this block, including the missing webVersion check, is wrapped in
        // WebBundleException with its cause.
        try {
            ((SystemFileSystem) this.third).installWebBundle(manifest, webSocketConnectCallback);
            if (webVersion == null) {
                throw new IllegalStateException("Missing webVersion");
            }
            // The state is reloaded after installing so anything the install saved is kept; the
            // entry defaults to index.html.
            WebBundleState stateCopy = WebBundleState.copy(webSocketConnectCallback.loadVersionInfo(), null, webVersion, null, entry == null ? "index.html" : entry, 5);
            webSocketConnectCallback.saveVersionInfo(stateCopy);
            // Still null when the installed entry file cannot be found.
            return resolveEntry(bundleSource, webVersion, stateCopy.entry);
        } catch (Throwable th) {
            throw new WebBundleException("H5 bundle update failed", th);
        }
    }

    /**
     * Maps a version and entry to files under the root; for example, version v and entry
     * index.html give root/v/index.html. Returns file URIs for the entry and its version
     * directory, or logs and returns null when the entry file is absent.
     */
    public final LaunchBundle resolveEntry(BundleSource source, String version, String entry) {
        WebSocketConnectCallback webSocketConnectCallback = (WebSocketConnectCallback) this.second;
        File versionDir = new File((File) webSocketConnectCallback.lock, version);
        File entryFile = new File(versionDir, entry);
        if (entryFile.exists()) {
            return new LaunchBundle(source, version, Objects.requireNonNull(entryFile.toURI().toString()), Objects.requireNonNull(versionDir.toURI().toString()));
        }
        Logger.error("Missing H5 entry: " + entryFile.getAbsolutePath());
        return null;
    }

    /**
     * Promotes the pending version to stable once its page reported ready; the stable version it
     * replaces becomes the last good one.
     */
    public final void markPendingAsStable() {
        WebSocketConnectCallback store = (WebSocketConnectCallback) this.second;
        WebBundleState state = store.loadVersionInfo();
        // Without a pending version nothing is written.
        if (state.pendingVersion == null) {
            return;
        }
        // The previous stable version becomes last good; when there is none, the existing
        // last-good value is kept.
        String lastGood = state.stableVersion != null ? state.stableVersion : state.lastGoodVersion;
        store.saveVersionInfo(WebBundleState.copy(state, state.pendingVersion, null, lastGood, null, 8));
    }

    /**
     * Picks the bundle to launch at startup. It never returns null, because it falls back to the
     * packaged asset page, and it rethrows any failure unchecked.
     */
    public final LaunchBundle prepareBundle() {
        try {
            WebSocketConnectCallback webSocketConnectCallback = (WebSocketConnectCallback) this.second;
            WebBundleState state = webSocketConnectCallback.loadVersionInfo();
            File file = (File) webSocketConnectCallback.lock;
            // Creates the version root on first run.
            if (!file.exists()) {
                file.mkdirs();
            }
            // Remove leftover temporary directories.
            File[] children = file.listFiles();
            // listFiles gives null when the root cannot be listed, and cleanup is then skipped.
            if (children != null) {
                ArrayList tempDirs = new ArrayList();
                for (File child : children) {
                    if (child.isDirectory() && StringUtils.endsWith(child.getName(), ".tmp", false)) {
                        tempDirs.add(child);
                    }
                }
                Iterator it = tempDirs.iterator();
                while (it.hasNext()) {
                    FileUtils.deleteRecursively((File) it.next());
                }
            }
            WebBundleState stateCopy = state;
            String pendingVersion = state.pendingVersion;
            if (pendingVersion != null) {
                // A pending version not newer than the built-in one is dropped, both its directory
                // and its state; a newer one is left alone.
                if (VersionUtils.isNewer(pendingVersion, "2026.09.12.005")) {
                    pendingVersion = null;
                }
                if (pendingVersion != null) {
                    FileUtils.deleteRecursively(new File(file, pendingVersion));
                    stateCopy = WebBundleState.copy(state, null, null, null, null, 13);
                }
            }
            String stableVersion = state.stableVersion;
            if (stableVersion != null) {
                // The same rule applies to the stable version, using the copy already adjusted for
                // the pending one.
                if (VersionUtils.isNewer(stableVersion, "2026.09.12.005")) {
                    stableVersion = null;
                }
                if (stableVersion != null) {
                    FileUtils.deleteRecursively(new File(file, stableVersion));
                    stateCopy = WebBundleState.copy(stateCopy, null, null, null, null, 14);
                }
            }
            String lastGoodVersion = state.lastGoodVersion;
            // A last-good version not newer than the built-in one only changes the state; no
            // directory is deleted for it.
            if (lastGoodVersion != null && !VersionUtils.isNewer(lastGoodVersion, "2026.09.12.005")) {
                stateCopy = WebBundleState.copy(stateCopy, null, null, null, null, 11);
            }
            // The store is written only when one of the steps above changed the state.
            if (!stateCopy.equals(state)) {
                webSocketConnectCallback.saveVersionInfo(stateCopy);
            }
            String activeVersion = stateCopy.stableVersion;
            if (activeVersion != null) {
                Object resolved;
                try {
                    resolved = resolveEntry(BundleSource.STABLE, activeVersion, stateCopy.entry);
                } catch (Throwable th) {
                    // Exceptions from resolution are captured so they can be told apart from a
                    // missing entry.
                    resolved = new FailedResult(th);
                }
                // A missing entry gives null and falls back to the built-in bundle as well.
                if (resolved != null && !(resolved instanceof FailedResult)) {
                    return (LaunchBundle) resolved;
                }
                // Only a thrown failure deletes the stable directory and updates the state; a
                // missing entry keeps the files and falls through to the built-in page.
                if (Result.exceptionOf(resolved) != null) {
                    FileUtils.deleteRecursively(new File(file, activeVersion));
                    webSocketConnectCallback.saveVersionInfo(WebBundleState.copy(stateCopy, null, null, null, null, 14));
                }
            }
            ((MainActivity) this.first).getAssets().open("web/index.html").close();
            return new LaunchBundle(BundleSource.BUILT_IN, "2026.09.12.005", "file:///android_asset/web/index.html", "file:///android_asset/web/");
        } catch (Throwable th) {
            // Lets checked exceptions such as IOException escape without a throws clause.
            throw rethrow(th);
        }
    }

    /**
     * Stores the activity in fourth and the three strings in first to third. The bundle methods
     * cast these fields to other types, so they throw ClassCastException on an instance built
     * here.
     */
    public H5BundleManager(WebViewActivity webViewActivity, String redirectUri, String authUrl, String scope) {
        this.fourth = webViewActivity;
        this.first = redirectUri;
        this.second = authUrl;
        this.third = scope;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable passes through unchanged; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
