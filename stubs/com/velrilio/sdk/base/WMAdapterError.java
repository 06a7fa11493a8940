// Stand-in for the mediation SDK's adapter error (com.velrilio.sdk.base.WMAdapterError): code, sub code, message.
package com.velrilio.sdk.base;

public class WMAdapterError {
    public final int code;
    public final String subCode;
    public final String message;

    public WMAdapterError(int code, String subCode, String message) {
        this.code = code;
        this.subCode = subCode;
        this.message = message;
    }

    public WMAdapterError(int code, String message) {
        this(code, null, message);
    }

    @Override
    public String toString() {
        return "WMAdapterError{" + code + (subCode == null ? "" : "/" + subCode) + ", " + message + "}";
    }
}
