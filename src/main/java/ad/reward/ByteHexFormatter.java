package ad.reward;

import core.Ok;

import app.filesystem.ErrorLogger;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;

/**
 * Small shared callback chosen by kind: kind 0 is a no-op, kind 1 logs its argument, and any other
 * kind formats a Byte as hex.
 */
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
            case 2:
                Object[] args = new Object[1];
                // Masking turns a signed byte into 0..255, so (byte) -1 becomes "ff" and 10
                // becomes "0a".
                args[0] = Integer.valueOf(((Byte) obj).byteValue() & 0xff);
                return String.format("%02x", Arrays.copyOf(args, 1));
            case 3:
                Object[] args2 = new Object[1];
                args2[0] = Integer.valueOf(((Byte) obj).byteValue() & 0xff);
                return String.format("%02x", Arrays.copyOf(args2, 1));
            default:
                Object[] args3 = new Object[1];
                args3[0] = Integer.valueOf(((Byte) obj).byteValue() & 0xff);
                return String.format("%02x", Arrays.copyOf(args3, 1));
        }
    }
}
