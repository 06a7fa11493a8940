package com.baidu.oauth.sdkbqt.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.oauth.ActionClickListener;
import app.oauth.DelayedClickListener;
import app.oauth.H5BundleManager;
import app.oauth.OAuthResultCallback;

import com.google.gson.internal.bind.TargetHolder;

import util.JsonFields;

import web.AuthChromeClient;
import web.OAuthConfig;
import web.RewardAdManager;
import web.WebShellClient;

// Stand-in for the sign-in SDK's activity: it does the host's part for the project's sign-in
// classes and no more. A title bar (back button, title), the auth view with the project's
// WebShellClient (mode 0) and an error panel with retry and settings buttons; it opens the
// extra "auth_url" and passes the extra "show_login" on. The result is set by the project's code.
public class WebViewActivity extends Activity {
    // Read by the project's code, not used.
    public static int g;
    public RewardAdManager c_4;
    public boolean e;
    // Set by the project's callback before a successful finish.
    public boolean f;
    public TextView titleView;

    public static Intent a(WebViewActivity activity, int code) {
        return JsonFields.failureIntent(code, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("auth_url");
        e = getIntent().getBooleanExtra("show_login", false);
        OAuthResultCallback callback = new OAuthResultCallback(this);
        c_4 = new RewardAdManager(this);
        c_4.showLogin = e;
        c_4.authListener = callback;
        c_4.titleCallback = callback;
        c_4.callbackHolder = new TargetHolder(0, 0);
        OAuthConfig config = OAuthConfig.getInstance();
        c_4.callbackHolder.target = new H5BundleManager(this, config.redirectUri, url, config.scope);
        c_4.setWebViewClient(new WebShellClient(c_4, 0));
        c_4.setWebChromeClient(new AuthChromeClient(c_4));
        titleView = new TextView(this);
        Button back = new Button(this);
        back.setOnClickListener(new DelayedClickListener(this, back));
        LinearLayout errorView = new LinearLayout(this);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.addView(new TextView(this));
        Button retry = new Button(this);
        retry.setOnClickListener(new ActionClickListener(this, 0));
        Button settings = new Button(this);
        settings.setOnClickListener(new ActionClickListener(this, 1));
        errorView.addView(retry);
        errorView.addView(settings);
        errorView.setVisibility(View.INVISIBLE);
        c_4.errorView = errorView;
        LinearLayout bar = new LinearLayout(this);
        bar.addView(back);
        bar.addView(titleView);
        FrameLayout body = new FrameLayout(this);
        body.addView(c_4);
        body.addView(errorView);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(body);
        setContentView(root);
        c_4.loadUrl(url);
    }
}
