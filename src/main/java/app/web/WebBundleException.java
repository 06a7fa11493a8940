/*
 * Checked exception that checkUpdate throws, with the underlying cause, when installing a
 * downloaded bundle fails.
 */
package app.web;

public final class WebBundleException extends Exception {
    public WebBundleException(String message, Throwable cause) {
        super(message, cause);
    }
}
