package app.authresult;

// Stand-in for the sign-in SDK's base result type.
public class OAuthResult {
}
