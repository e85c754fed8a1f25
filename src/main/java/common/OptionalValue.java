/*
 * Holds one value or none, with null marking absence, so isPresent and get both test the single
 * field.
 */
package common;

import java.util.NoSuchElementException;

/**
 * A value that may be absent (java.util.Optional needs API 24).
 */
public final class OptionalValue<T> {
    private final T value;

    private OptionalValue(T value) {
        this.value = value;
    }

    public static <T> OptionalValue<T> of(T value) {
        // Refuses null at once; ofNullable is the way to make an empty value.
        if (value == null) {
            throw new NullPointerException();
        }
        return new OptionalValue<>(value);
    }

    public static <T> OptionalValue<T> ofNullable(T value) {
        return new OptionalValue<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * Throws NoSuchElementException when empty, so callers check isPresent first.
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException();
        }
        return value;
    }
}
