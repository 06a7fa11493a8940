/*
 * An exception handler for the execution-context code. On API 26 and 27 only, it passes an
 * exception to the platform's uncaught-exception pre-handler, which it finds by reflection on
 * Thread; on other API levels it does nothing. The result of the lookup, a Method or null, is
 * cached in _preHandler after the first search.
 */
package app.threading;

import android.os.Build;

import app.context.ExceptionHandler;
import app.context.ExceptionHandlerKey;
import app.coroutine.ContextElementBase;
import app.coroutine.ExecutionContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class SafeUncaughtHandler extends ContextElementBase implements ExceptionHandler {
    // Holds this until the lookup has run, then the pre-handler getter or null
    private volatile Object _preHandler;

    public SafeUncaughtHandler() {
        super(ExceptionHandlerKey.INSTANCE);
        this._preHandler = this;
    }

    @Override
    public final void handleException(ExecutionContext context, Throwable exception) {
        try {
            int sdk = Build.VERSION.SDK_INT;
            // The platform pre-handler is only consulted on API 26 and 27
            if (Build.VERSION_CODES.O <= sdk && sdk < Build.VERSION_CODES.P) {
                Object preHandler;
                Object result = this._preHandler;
                Method preHandlerMethod = null;
                if (result == this) {
                    try {
                        preHandlerMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
                        // Only a public static method is kept, because it is invoked with a null
                        // receiver; anything else is stored as null.
                        if (!Modifier.isPublic(preHandlerMethod.getModifiers()) || !Modifier.isStatic(preHandlerMethod.getModifiers())) {
                            preHandlerMethod = null;
                        }
                    } catch (Throwable th) {
                        preHandlerMethod = null;
                    }
                    // Null is cached too, so a method that is missing is not searched for again.
                    this._preHandler = preHandlerMethod;
                    preHandler = preHandlerMethod;
                } else {
                    preHandler = result;
                }
                Method getPreHandler = preHandler instanceof Method ? (Method) preHandler : null;
                Object obj = getPreHandler != null ? getPreHandler.invoke(null, new Object[0]) : null;
                Thread.UncaughtExceptionHandler uncaughtExceptionPreHandler = obj instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) obj : null;
                // With no pre-handler, the exception is dropped here and nothing else happens.
                if (uncaughtExceptionPreHandler == null) {
                    return;
                }
                uncaughtExceptionPreHandler.uncaughtException(Thread.currentThread(), exception);
            }
        } catch (Throwable undeclared) {
            // Errors from reflection, or from the pre-handler itself, propagate unchecked.
            throw sneakyThrow(undeclared);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
