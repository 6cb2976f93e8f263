/*
 * Implements SuppressionStrategy's random operations by delegating to the Random that subclasses
 * return from getRandom(); nextRotatedInt passes one nextInt() result through IntBits.rotate.
 */
package app.randombase;

import java.util.Random;

public abstract class RandomSource
extends SuppressionStrategy {
    public abstract Random getRandom();

    @Override
    public int nextBoundedInt(int bound) {
        return this.getRandom().nextInt(bound);
    }

    @Override
    public int nextInt() {
        return this.getRandom().nextInt();
    }

    @Override
    public long nextLong() {
    	return getRandom().nextLong();
    }

    @Override
    public int nextRotatedInt(int rotation) {
        return IntBits.rotate(this.getRandom().nextInt(), rotation);
    }
}
