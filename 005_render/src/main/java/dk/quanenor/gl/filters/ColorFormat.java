package dk.quanenor.gl.filters;

/**
 * How the components of a ClearColorSpec are given: DEFAULT is 0..1 floats.
 */
public enum ColorFormat {
	DEFAULT;
}
