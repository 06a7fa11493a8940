package app.result;

/** Two values returned together. */
public final class Param {
    public final Object a;
    public final Object b;

    public Param(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
