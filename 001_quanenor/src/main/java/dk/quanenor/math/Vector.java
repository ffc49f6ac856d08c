package dk.quanenor.math;

import dk.quanenor.geometry.EulerAngles;
import dk.quanenor.geometry.EulerOrder;

/**
 * An orientation given as rotations about the X, Y and Z axes, in degrees.
 */
public final class Vector {
	public static final Vector ZERO = new Vector(0, 0, 0);

	private final double x, y, z;

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Angle component(Axis axis) {
		return Angle.FACTORY.fromDegrees(value(axis));
	}

	public Vector copyVector() {
		return new Vector(x, y, z);
	}

	/**
	 * Moves each rotation the fraction t of the way towards other's, the short way round.
	 */
	public Vector interpolate(Vector other, double t) {
		return new Vector(blend(x, other.x, t), blend(y, other.y, t), blend(z, other.z, t));
	}

	private static double blend(double from, double to, double t) {
		Angle a = Angle.FACTORY.fromDegrees(from).scale(1 - t).add(Angle.FACTORY.fromDegrees(to).scale(t));
		return Angle.FACTORY.toDegrees(a);
	}

	public EulerAngles toEulerAngles(EulerOrder order) {
		Axis[] axes = order.getAxes();
		return new EulerAngles(value(axes[0]), value(axes[1]), value(axes[2]));
	}

	private double value(Axis axis) {
		return axis == Axis.X ? x : axis == Axis.Y ? y : z;
	}
}
