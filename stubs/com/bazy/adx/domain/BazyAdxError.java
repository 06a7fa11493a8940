// Stand-in for the Bazy ADX SDK's error (com.bazy.adx.domain): a code and a message.
package com.bazy.adx.domain;

public final class BazyAdxError {
    public final String code;
    public final String msg;

    public BazyAdxError(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
