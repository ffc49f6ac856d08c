package dk.quanenor.math;

/**
 * An immutable 2D vector.
 */
public final class Vector2D {
	private final double x, y;

	public Vector2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public Vector2D add(Vector2D other) {
		return new Vector2D(x + other.x, y + other.y);
	}

	public Vector2D subtract(Vector2D other) {
		return new Vector2D(x - other.x, y - other.y);
	}

	public Vector2D scale(double factor) {
		return new Vector2D(x * factor, y * factor);
	}

	/**
	 * The signed angle in degrees from this vector to the other, -180..180 (Direction in 003 turns
	 * it to radians and compares it with tolerances of 15 and 25 degrees).
	 */
	public double angleTo(Vector2D other) {
		return Math.toDegrees(Math.atan2(x * other.y - y * other.x, x * other.x + y * other.y));
	}

	/**
	 * The unit vector along this one (both callers in GridDetector step along the line between two
	 * grid points with it).
	 */
	public Vector2D normalize() {
		double length = Math.sqrt(x * x + y * y);
		return new Vector2D(x / length, y / length);
	}
}
