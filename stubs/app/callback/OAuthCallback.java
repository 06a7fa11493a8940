package app.callback;

import app.authresult.OAuthResult;

// Stand-in for the sign-in SDK's result callback: the auth view reports the sign-in outcome here.
public interface OAuthCallback {
    void onSuccess(OAuthResult result);

    void onFailure(OAuthResult result);
}
