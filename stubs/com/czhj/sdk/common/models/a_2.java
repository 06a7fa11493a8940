// Stand-in for a shrunk library helper: StringBuilder appends emitted by the compiler.
package com.czhj.sdk.common.models;

public final class a_2 {
    private a_2() {
    }

    public static void x(StringBuilder builder, Object a, String b, Object c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }
}
