package com.talvetix.util;

/**
 * Implemented by enums that stand for a wire value (a number or a string in the feed JSON).
 * {@link ReverseEnumMap} uses {@link #convert()} to look a constant up by its value.
 *
 * @param <E> the enum itself
 * @param <V> the type of the wire value
 */
public interface EnumConverter<E extends Enum<E> & EnumConverter<E, V>, V> {
    /**
     * Each constant should return a distinct value; on a duplicate ReverseEnumMap keeps only the
     * last.
     */
    V convert();
}
