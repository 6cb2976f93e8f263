/*
 * Declares four levels, each holding a fixed integer code returned by getValue; LEVELS holds them
 * in code order.
 */
package app.coding;

public enum CorrectionLevel {

    L(1),
    M(0),
    Q(3),
    H(2);

    // indexed by each level's value
    private static final CorrectionLevel[] LEVELS = new CorrectionLevel[] { M,
            L, H, Q };

    private final int value;

    private CorrectionLevel(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
