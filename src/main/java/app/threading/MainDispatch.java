/*
 * Builds one HandlerDispatcher bound to the main looper during class initialization, using an
 * asynchronous Handler where possible. If building fails, the failure is caught and mainDispatcher
 * is left null, so class loading does not fail.
 */
package app.threading;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import core.FailedResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class MainDispatch {
    public static final int INITIAL_STATE;
    /** Posts to the main looper through an async handler; null when it could not be built. */
    public static final HandlerDispatcher mainDispatcher;
    private static volatile Choreographer choreographer;

    static {
        INITIAL_STATE = 0;
        Object created;
        try {
            created = new HandlerDispatcher(createMainHandler(Looper.getMainLooper()));
        } catch (Throwable th) {
            created = new FailedResult(th);
        }
        mainDispatcher = (HandlerDispatcher) (created instanceof FailedResult ? null : created);
    }

    public static final Handler createMainHandler(Looper looper) {
        try {
            Handler handler;
            // On API 28 and above, Handler.createAsync is looked up by reflection and called as a
            // static method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Method declaredMethod = Handler.class.getDeclaredMethod("createAsync", Looper.class);
                Object invoke = declaredMethod.invoke(null, looper);
                return (Handler) invoke;
            }
            try {
                // Below API 28 the constructor taking an async flag is tried. If it is absent, a
                // plain Handler is used, whose messages are not asynchronous.
                Constructor declaredConstructor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE);
                Object newInstance = declaredConstructor.newInstance(looper, null, Boolean.TRUE);
                handler = (Handler) newInstance;
            } catch (NoSuchMethodException e) {
                handler = new Handler(looper);
            }
            return handler;
        } catch (Throwable undeclared) {
            // Other reflection errors propagate unchecked; from the static block they leave
            // mainDispatcher null.
            throw sneakyThrow(undeclared);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
