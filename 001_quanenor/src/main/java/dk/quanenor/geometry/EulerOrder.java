package dk.quanenor.geometry;

import dk.quanenor.math.Axis;

/**
 * The order in which a Vector's rotations are given as Euler angles.
 */
public enum EulerOrder {
	b(Axis.X, Axis.Y, Axis.Z);

	private final Axis[] axes;

	private EulerOrder(Axis... axes) {
		this.axes = axes;
	}

	public Axis[] getAxes() {
		return axes.clone();
	}
}
