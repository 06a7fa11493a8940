// Stand-in for the mediation SDK's error catalogue (com.velrilio.sdk.base.TBError): a code and message,
// copied per use and given an internal code and message.
package com.velrilio.sdk.base;

public class TBError {
    public static final TBError ERROR_ADN_LOAD = new TBError(5001, "adn load failed");
    public static final TBError ERROR_ADN_SHOW = new TBError(5002, "adn show failed");
    public static final TBError ERROR_ADN_NOT_READY = new TBError(5003, "adn ad not ready");

    private final int errorCode;
    private String message;
    private int internalCode;
    private String internalMsg;

    private TBError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public TBError copy() {
        return new TBError(errorCode, message);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The internal code as text, or null while none is set. */
    public String getExtraErrorCode() {
        return internalCode == 0 ? null : String.valueOf(internalCode);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getInternalCode() {
        return internalCode;
    }

    public void setInternalCode(int internalCode) {
        this.internalCode = internalCode;
    }

    public void setInternalMsg(String internalMsg) {
        this.internalMsg = internalMsg;
    }
}
