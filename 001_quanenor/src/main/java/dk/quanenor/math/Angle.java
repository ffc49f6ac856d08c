package dk.quanenor.math;

/**
 * A direction held as a vector (cos, sin) times a weight, so that scaled angles add up to their
 * weighted mean direction. Angles go in and out in degrees through FACTORY.
 */
public final class Angle {
	public static final Factory FACTORY = new Factory();

	private final double x, y;

	private Angle(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Angle scale(double factor) {
		return new Angle(x * factor, y * factor);
	}

	public Angle add(Angle other) {
		return new Angle(x + other.x, y + other.y);
	}

	/**
	 * The unsigned difference of the two directions in degrees, 0..180.
	 */
	public double difference(Angle other) {
		double d = Math.abs(FACTORY.toDegrees(this) - FACTORY.toDegrees(other)) % 360.0;
		return Math.min(d, 360.0 - d);
	}

	public static final class Factory {
		private Factory() {
		}

		public Angle fromDegrees(double degrees) {
			double r = Math.toRadians(degrees);
			return new Angle(Math.cos(r), Math.sin(r));
		}

		/**
		 * Degrees in -180..180.
		 */
		public double toDegrees(Angle angle) {
			return Math.toDegrees(Math.atan2(angle.y, angle.x));
		}
	}
}
