/*
 * Writes JSON depth-first into one StringBuilder: encode starts the builder, and write recurses
 * into objects and arrays, so nesting depth is limited by the call stack. Because keys are sorted
 * and no whitespace is added, equal documents give identical text whatever the key order of the
 * input.
 */
package canonical;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Canonical JSON text: object keys sorted lexicographically, no spaces, arrays in order, strings
 * and numbers written as org.json writes them. The same JSON always gives the same text.
 */
public final class CanonicalJson {
    private CanonicalJson() {
    }

    public static String encode(Object value) throws JSONException {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            // String natural order compares UTF-16 code units, so uppercase keys sort before
            // lowercase ones; for example, B comes before a.
            Collections.sort(keys);
            out.append('{');
            for (int i = 0; i < keys.size(); i++) {
                // A comma precedes every entry but the first.
                out.append(i == 0 ? "" : ",").append(JSONObject.quote(keys.get(i))).append(':');
                // opt returns the stored value as is, and it recurses through the same rules.
                write(out, object.opt(keys.get(i)));
            }
            out.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                out.append(i == 0 ? "" : ",");
                write(out, array.opt(i));
            }
            out.append(']');
        } else if (value == null || value == JSONObject.NULL || value instanceof Boolean) {
            // Both null and JSONObject.NULL print as null, and a Boolean prints as true or false.
            out.append(value);
        } else if (value instanceof Number) {
            // numberToString drops a fraction of zero, so 2.0 prints as 2, and it throws
            // JSONException for NaN or infinity.
            out.append(JSONObject.numberToString((Number) value));
        } else {
            // Any other value, a string included, is written as the quoted, escaped text of its
            // toString.
            out.append(JSONObject.quote(value.toString()));
        }
    }
}
