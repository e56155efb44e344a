package com.talvetix.util;

import java.util.HashMap;

/**
 * Maps the wire values of an {@link EnumConverter} enum back to its constants.
 */
public class ReverseEnumMap<E extends Enum<E> & EnumConverter<E, V>, V> {
    private final HashMap<V, E> _map = new HashMap<>();

    public ReverseEnumMap(Class<E> enumClass) {
        for (E constant : enumClass.getEnumConstants()) {
            // A value two constants share maps to the later one in declaration order.
            _map.put(constant.convert(), constant);
        }
    }

    /**
     * Returns the constant whose {@link EnumConverter#convert()} equals the value, or null for a
     * value that no constant has.
     */
    public E get(V value) {
        // HashMap takes a null key, so null finds a constant only if one converts to null.
        return _map.get(value);
    }
}
