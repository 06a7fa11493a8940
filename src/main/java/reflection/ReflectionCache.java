/*
 * Looks up Throwable.addSuppressed by reflection once, at class load, and keeps the Method in a
 * static field so callers can invoke it when it is present.
 */
package reflection;

import java.lang.reflect.Method;

public final class ReflectionCache {
    /** Throwable.addSuppressed, looked up once; null where the runtime lacks it. */
    public static final Method addSuppressedMethod = find();

    private ReflectionCache() {
    }

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
