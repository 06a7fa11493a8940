// Stand-in for a JSON library's default map: an insertion-ordered map that may refuse null values.
package container;

import java.util.LinkedHashMap;

public final class DefaultContainer extends LinkedHashMap<Object, Object> {
    public final boolean allowNullValues;

    public DefaultContainer(boolean allowNullValues) {
        this.allowNullValues = allowNullValues;
    }

    @Override
    public Object put(Object key, Object value) {
        if (value == null && !allowNullValues) {
            throw new NullPointerException("value == null");
        }
        return super.put(key, value);
    }
}
