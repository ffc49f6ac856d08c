package dk.quanenor.math;

/**
 * The axes of a Vector.
 */
public enum Axis {
	X, Y, Z;
}
