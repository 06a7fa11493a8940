package web;

import android.net.Uri;

import java.util.Map;

// Stand-in for the sign-in SDK's request for a new SSO hash: it opens the authorization page
// again with the given parameters, so the page starts over with a fresh hash.
public final class SsoHashRequestTask implements Runnable {
    public final RewardAdManager view;
    public final Map<String, String> params;
    public final String authUrl;

    public SsoHashRequestTask(RewardAdManager view, Map<String, String> params, String authUrl) {
        this.view = view;
        this.params = params;
        this.authUrl = authUrl;
    }

    @Override
    public void run() {
        Uri.Builder builder = Uri.parse(authUrl).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        String url = builder.toString();
        view.handler.post(() -> view.loadUrl(url));
    }
}
