package dk.quanenor.bullseyelite.domain.config;

import dk.quanenor.math.Vector2D;

/**
 * Angles are in image coordinates with y growing downward, so DOWN at π/2 gives (0, 1).
 */
public enum Direction {
	// Pi, Pi/2, 0, 3*Pi/2
	LEFT(Math.PI), DOWN(Math.PI/2.0), RIGHT(0), UP(3.0*Math.PI/2.0);

	private double angle;
	
	private Direction( double angle ) {
		this.angle = angle;
	}
	
	/**
	 * Returns a direction oposite of the current one.
	 * @return
	 */
	public Direction opposite() {
		switch( this ) {
		case UP: return DOWN;
		case DOWN: return UP;
		case LEFT: return RIGHT;
		case RIGHT: return LEFT;
		}
		// Only reached if a constant has no case above.
		System.out.println( "It happened!!" );
		return null;
	}
	
	/**
	 * Returns true if the vector between the first two points is aligned to this direction within a given tolerance.
	 * If a third reference point is given, the direction that is compared against is rotated by the angle
	 * between this direction and the vector pointing away from the reference point.
	 * 
	 * @param a
	 * @param b
	 * @param ref
	 * @param tolerance
	 * @return
	 */
	public boolean isAligned( GridPoint a, GridPoint b, GridPoint ref, double tolerance ) {
		Vector2D direction = new Vector2D( b.getNormalizedX() - a.getNormalizedX(), b.getNormalizedY() - a.getNormalizedY() );
		Vector2D compareTo = new Vector2D( Math.cos(this.angle), Math.sin(this.angle) );
		
		Vector2D scanDirection = compareTo;
		if( ref != null ) {
			
			Vector2D ref2 = new Vector2D( ref.getNormalizedX() - a.getNormalizedX(), ref.getNormalizedY() - a.getNormalizedY() );
			ref2 = ref2.scale( -1.0 );
			
			// angleTo gives the angle in degrees, so 0.1 rotates the scan direction by 0.1°.
			double angle = compareTo.angleTo( ref2 );
			angle = Math.toRadians( angle );
			
			scanDirection = new Vector2D( Math.cos( this.angle + angle ), Math.sin( this.angle + angle ) );
		}
		

		// True when the angle between them is below the tolerance, in degrees.
		double difference = Math.abs( scanDirection.angleTo( direction ) );
		
		if( difference < tolerance )
			return true;
		else
			return false;
	}
}
