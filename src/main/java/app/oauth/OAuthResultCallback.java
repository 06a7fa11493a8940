/*
 * Ends the OAuth web view activity with its outcome. Failure sets RESULT_CANCELED with an intent
 * built from the result code and error description, and success sets RESULT_OK with the result
 * JSON as a string extra; both paths then finish the activity.
 */
package app.oauth;

import android.app.Activity;
import android.content.Intent;

import app.authresult.OAuthResult;
import app.callback.OAuthCallback;
import util.JsonFields;

import com.baidu.oauth.sdkbqt.view.WebViewActivity;

import org.json.JSONObject;

public final class OAuthResultCallback implements OAuthCallback {
    public final WebViewActivity activity;

    public OAuthResultCallback(WebViewActivity webViewActivity) {
        this.activity = webViewActivity;
    }

    @Override
    public final void onFailure(OAuthResult result) {
        // Both callbacks cast the result to OAuthSuccessResult, so any other OAuthResult type
        // throws ClassCastException.
        OAuthSuccessResult oAuthSuccessResult = (OAuthSuccessResult) result;
        Intent intent = JsonFields.failureIntent(oAuthSuccessResult.resultCode, oAuthSuccessResult.errorDescription);
        WebViewActivity webViewActivity = this.activity;
        webViewActivity.setResult(Activity.RESULT_CANCELED, intent);
        webViewActivity.finish();
    }

    @Override
    public final void onSuccess(OAuthResult result) {
        OAuthSuccessResult oAuthSuccessResult = (OAuthSuccessResult) result;
        Intent intent = new Intent();
        // The JSON is passed in its string form under extra_oauth_result_json.
        intent.putExtra("extra_oauth_result_json", ((JSONObject) oAuthSuccessResult.resultJson).toString());
        WebViewActivity webViewActivity = this.activity;
        webViewActivity.f = true;
        webViewActivity.setResult(Activity.RESULT_OK, intent);
        webViewActivity.finish();
    }
}
