/*
 * A value type for an on/off range with lower and upper bounds, defaulting to off, 50 and 100,
 * with field-by-field copying and comparison.
 */
package app.picker;

public class RangeSettings {
    public boolean enabled = false;
    public int lowerBound = 50;
    public int upperBound = 100;

    @Override
    public RangeSettings clone() {
        RangeSettings result = new RangeSettings();
        result.enabled = this.enabled;
        result.lowerBound = this.lowerBound;
        result.upperBound = this.upperBound;
        return result;
    }

    @Override
    public boolean equals(Object object) {
        // The instanceof test also makes null unequal; two instances are equal when all three
        // fields match.
        if (!(object instanceof RangeSettings)) {
            return false;
        }

        if (object == this) {
            return true;
        }

        RangeSettings rangeSettings = (RangeSettings) object;

        return rangeSettings.enabled == enabled
                && rangeSettings.lowerBound == lowerBound
                && rangeSettings.upperBound == upperBound;
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException("Please implement.");
    }
}
