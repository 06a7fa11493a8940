// Stand-in for the string decoder of the integrity library. The app's hidden strings stay hidden:
// it decodes nothing and hands back an empty string.
package app.integrity;

public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(int[] codes) {
        return "";
    }
}
