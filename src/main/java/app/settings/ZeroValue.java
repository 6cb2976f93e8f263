/*
 * Singleton whose getValue always returns zero.
 */
package app.settings;

public final class ZeroValue {
    public static final ZeroValue INSTANCE = new ZeroValue();

    private static final int value = 0;

    public final int getValue() {
        return value;
    }

    private ZeroValue() {
    }
}
