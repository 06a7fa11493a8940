/*
 * Serves several unrelated values through one Function0, chosen by kind. Kinds 0 and 2 give
 * monotonic milliseconds from System.nanoTime and kind 1 a random delay. Kinds 3 and 4 and the
 * default rebuild fixed strings from code arrays, and kind 5 returns a two-element list from
 * StringDecoder. HeartbeatClient uses kinds 0 and 1, and UsageTracker uses kind 2.
 */
package app.endpoint;

import collections.ListFactory;
import app.integrity.StringDecoder;
import kotlin.random.Random;

import kotlin.jvm.functions.Function0;

public final class SwitchSupplier implements Function0 {
    public final int kind;

    public SwitchSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        int i = 0;
        switch (this.kind) {
            case 0:
                // nanoTime has an arbitrary origin, so these values only mean something as
                // differences within the same JVM run.
                return Long.valueOf(System.nanoTime() / 1000000);
            case 1:
                // The upper bound of nextLong is exclusive, so the delay runs from 4 h up to
                // exactly 12 h (43,200,000 ms).
                return Long.valueOf(Random.Default.nextLong(14400000L, 43200001L));
            case 2:
                return Long.valueOf(System.nanoTime() / 1000000);
            case 3:
                {
                    // Encoded text, each value XOR 0x37
                    int[] codes = {83, 82, 25, 69, 88, 85, 65, 25, 86, 89, 83, 69, 88, 94, 83, 25, 79, 71, 88, 68, 82, 83,
                            25, 111, 71, 88, 68, 82, 83, 117, 69, 94, 83, 80, 82};
                    StringBuilder builder = new StringBuilder(35);
                    // The loop bound equals the array length, so each code yields exactly one
                    // character.
                    for (; i < 35; i++) {
                        builder.append((char) (codes[i] ^ 0x37));
                    }
                    return builder.toString();
                }
            case 4:
                {
                    int[] codes = {88, 69, 80, 25, 91, 68, 71, 88, 68, 82, 83, 25, 91, 68, 71, 83, 25, 84, 88, 69, 82, 25,
                            122, 86, 94, 89};
                    StringBuilder builder = new StringBuilder(26);
                    for (; i < 26; i++) {
                        builder.append((char) (codes[i] ^ 0x37));
                    }
                    return builder.toString();
                }
            case 5:
                return ListFactory.listOf(new String[]{StringDecoder.decode(new int[]{79, 71, 88, 68, 82, 83}), StringDecoder.decode(new int[]{91, 68, 71, 88, 68, 82, 83})});
            default:
                {
                    int[] codes = {24, 83, 86, 67, 86, 24};
                    StringBuilder builder = new StringBuilder(6);
                    for (; i < 6; i++) {
                        builder.append((char) (codes[i] ^ 0x37));
                    }
                    return builder.toString();
                }
        }
    }
}
