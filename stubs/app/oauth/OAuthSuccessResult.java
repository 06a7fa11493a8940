package app.oauth;

import app.authresult.OAuthResult;

import org.json.JSONObject;

// Stand-in for the sign-in SDK's result (also named app.authresult.OAuthSuccessResult): a code
// (0 success, negative failure), a failure description and the success JSON.
public class OAuthSuccessResult extends OAuthResult {
    public int resultCode;
    public String errorDescription;
    public JSONObject resultJson;
}
