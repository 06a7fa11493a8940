/*
 * Probes one API endpoint's health route and reports the outcome as an APIProbeResult, so it can
 * be submitted as a Callable. call builds the URL and issues a GET with 4-second timeouts and
 * caching off. The timing starts before the URL is built. An HTTP error or a thrown network
 * failure ends as an unhealthy result with no latency, while a malformed base URL still throws
 * MalformedURLException.
 */
package app.endpoint;

import core.FailedResult;
import core.Result;
import text.StringUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

public final class HealthChecker implements Callable {
    public final NodeSelector context;
    public final APIEndpoint target;

    public HealthChecker(NodeSelector nodeSelector, APIEndpoint aPIEndpoint) {
        this.context = nodeSelector;
        this.target = aPIEndpoint;
    }

    @Override
    public final Object call() throws MalformedURLException {
        long startNanos = System.nanoTime();
        APIEndpoint endpoint = this.target;
        boolean hasQuery = StringUtils.contains(endpoint.baseUrl, '?');
        boolean healthy = true;
        URL url = new URL(StringUtils.trimEnd(endpoint.baseUrl, '/') + "/api/health" + (hasQuery ? '&' : '?') + "_=" + System.currentTimeMillis());
        Object result;
        try {
            URLConnection urlConnection = url.openConnection();
            HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(4000);
            httpURLConnection.setReadTimeout(4000);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
            int responseCode;
            try {
                responseCode = httpURLConnection.getResponseCode();
            } catch (Throwable th) {
                httpURLConnection.disconnect();
                throw th;
            }
            // Only status 200 counts as healthy; any other code marks the endpoint down.
            if (responseCode != 200) {
                healthy = false;
            }
            httpURLConnection.disconnect();
            Integer latencyMs;
            if (healthy) {
                // Latency is floored at 1 ms, so a healthy probe never reports 0; e.g. 0.4 ms
                // elapsed gives 1.
                long elapsedMs = (System.nanoTime() - startNanos) / 1000000;
                latencyMs = Integer.valueOf((int) Math.max(1L, elapsedMs));
            } else {
                latencyMs = null;
            }
            result = new APIProbeResult(endpoint, healthy, latencyMs);
        } catch (Throwable th2) {
            result = new FailedResult(th2);
        }
        // Any captured failure is replaced by an unhealthy result, so the caller always gets an
        // APIProbeResult.
        return (APIProbeResult) (Result.exceptionOf(result) != null ? new APIProbeResult(endpoint, false, null) : result);
    }
}
