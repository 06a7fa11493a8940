/*
 * A Function1 chosen by kind: 0 ignores its argument and returns Ok, 1 hands it to
 * ErrorLogger.log, and any other kind formats a Byte as two lowercase hex digits.
 */
package ad.reward;

import core.Ok;

import app.filesystem.ErrorLogger;

import kotlin.jvm.functions.Function1;

public final class ByteHexFormatter implements Function1 {
    public final int kind;

    public ByteHexFormatter(int kind) {
        this.kind = kind;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return Ok.INSTANCE;
            case 1:
                return ErrorLogger.log(obj);
            default:
                // The mask makes negative bytes positive, so byte -1 becomes 255 and prints "ff".
                return String.format("%02x", ((Byte) obj).byteValue() & 0xff);
        }
    }
}
