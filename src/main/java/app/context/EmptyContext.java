/*
 * A coroutine context element that is also its own key, with a single shared instance. get,
 * minusKey and plus delegate to JsonFields helpers, and fold applies the operation once with this
 * element.
 */
package app.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import util.JsonFields;

public final class EmptyContext implements CoroutineContext.Element, CoroutineContext.Key {
    /**
     * Because the element is its own key, INSTANCE serves both as the element and as the key it is
     * looked up by.
     */
    public static final EmptyContext INSTANCE = new EmptyContext();

    // ==================== GET/FOLD ====================

    @Override
    public final Object fold(Object initial, Function2 operation) {
        // A single element folds in one step, so fold(initial, op) returns op(initial, INSTANCE).
        return operation.invoke(initial, this);
    }

    @Override
    public final CoroutineContext.Element get(CoroutineContext.Key key) {
        return JsonFields.elementGet(this, key);
    }


    // ==================== PLUS/MINUS ====================

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key key) {
        return JsonFields.elementMinusKey(this, key);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return JsonFields.elementPlus(this, context);
    }

    // ==================== KEY ====================

    @Override
    public final CoroutineContext.Key getKey() {
        return this;
    }
}
