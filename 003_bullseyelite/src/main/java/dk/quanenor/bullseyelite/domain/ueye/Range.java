/*
 * Immutable triple of minimum, maximum and step, used for area sizes, frame rates and exposure
 * ranges.
 */
package dk.quanenor.bullseyelite.domain.ueye;

public final class Range {

    private final double min;
    private final double max;
    private final double step;

    public Range( final double min, final double max, final double step ) {
        this.min = min;
        this.max = max;
        this.step = step;
    }

    /**
     * Reads min, max and step from the first three elements, the order getFpsRange fills. A
     * shorter array throws ArrayIndexOutOfBoundsException.
     */
    public Range( final double[] range ) {
        min = range[0];
        max = range[1];
        step = range[2];
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getStep() {
        return step;
    }

    @Override public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append( "Min: " ).append( min ).append( ", Max: " ).append( max ).append( ", Step: " ).append( step ).append( "\n" );
        return builder.toString();
    }
}
