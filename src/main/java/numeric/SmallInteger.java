package numeric;

/**
 * An immutable small integer, as BitStream and Base62Encoder count bits and bytes with it.
 */
public final class SmallInteger {
    private final int value;

    private SmallInteger(int value) {
        this.value = value;
    }

    public static SmallInteger valueOf(int value) {
        return new SmallInteger(value);
    }

    public int intValue() {
        return value;
    }

    public byte byteValue() {
        return (byte) value;
    }

    public SmallInteger add(SmallInteger other) {
        return new SmallInteger(value + other.value);
    }
}
