package dk.quanenor.geometry;

/**
 * Three rotation angles in degrees, in the order of an EulerOrder.
 */
public final class EulerAngles {
	private final double first, second, third;

	public EulerAngles(double first, double second, double third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public double getFirstAngle() {
		return first;
	}

	public double getSecondAngle() {
		return second;
	}

	public double getThirdAngle() {
		return third;
	}
}
