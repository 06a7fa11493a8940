/*
 * Fetches the ad configuration through the secure gateway. loadAdConfig sends a fixed parameter
 * object under the "ad.config.get" method, checks the reply's code and passes its "data" object to
 * AppUtils.parseConfig. The constructor only stores the environment and the gateway client.
 */
package app.endpoint;

import android.content.pm.PackageManager;

import ad.reward.AdConfig;
import ad.reward.RewardException;

import logging.Logger;
import app.util.AppUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdConfigClient {
    public final ApiEnvironment environment;
    public final SecureGatewayClient api;

    public AdConfigClient(ApiEnvironment environment, SecureGatewayClient secureGatewayClient, int variant) {
        // Both variants are set up the same way
        switch (variant) {
            case 1:
                this.environment = environment;
                this.api = secureGatewayClient;
                return;
            default:
                this.environment = environment;
                this.api = secureGatewayClient;
                return;
        }
    }

    public AdConfig loadAdConfig() throws PackageManager.NameNotFoundException, RewardException, IOException,
            NoSuchAlgorithmException, JSONException {
        JSONObject params = new JSONObject().put("appId", "YOUR_APP_ID").put("platform", "android").put("nativeVersion", 4).put("channel", "official");
        JSONObject response = this.api.request("ad.config.get", params, false, null);
        // A missing "code" reads as 0, so a reply without one counts as success. Any other value
        // throws IllegalStateException carrying the code and the message, which defaults to "ok".
        int code = response.optInt("code", 0);
        String message = response.optString("message", "ok");
        if (code != 0) {
            throw new IllegalStateException("广告配置拉取失败: " + code + " " + message);
        }
        JSONObject data = response.optJSONObject("data");
        // When "data" is absent or is not an object, the error is logged and null is returned
        // instead of an exception, so callers must check for null.
        if (data != null) {
            return AppUtils.parseConfig(data);
        }
        Logger.error("广告配置响应格式错误");
        return null;
    }
}
