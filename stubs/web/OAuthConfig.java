package web;

// Stand-in for the sign-in SDK's configuration, set by the app before the sign-in opens.
public final class OAuthConfig {
    private static final OAuthConfig INSTANCE = new OAuthConfig();
    public String redirectUri;
    public String scope;

    public static OAuthConfig getInstance() {
        return INSTANCE;
    }
}
