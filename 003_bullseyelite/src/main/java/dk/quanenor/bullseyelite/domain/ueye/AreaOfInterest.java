/*
 * Immutable value holding a camera's area of interest: its position, its current size, and the
 * ranges its width and height may take. UEyeCamera builds it from the ten ints that aoiInfo fills.
 */
package dk.quanenor.bullseyelite.domain.ueye;

public final class AreaOfInterest {

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Range widthRange;
    private final Range heightRange;

    public AreaOfInterest( int x, int y, int width, int height, Range widthRange, Range heightRange ) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.widthRange = widthRange;
        this.heightRange = heightRange;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Range getWidthRange() {
        return widthRange;
    }

    public Range getHeightRange() {
        return heightRange;
    }


    /**
     * Multi-line text that the UEyeCamera constructor prints. Each Range string ends in a newline,
     * so the width range and the height range each end their own line.
     */
    @Override public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append( "Aoi:\n" );
        builder.append( "\tPos: " ).append( x ).append( ", " ).append( y ).append( "\n" );
        builder.append( "\tSize: " ).append( width ).append( "x" ).append( height ).append( "\n" );
        builder.append( "\tWidth range: " ).append( widthRange.toString());
        builder.append( "\tHeight range: " ).append( heightRange.toString());
        return builder.toString();
    }
}
