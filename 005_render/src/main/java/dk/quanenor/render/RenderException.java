package dk.quanenor.render;

/**
 * A render step or a read-back failed.
 */
public class RenderException extends Exception {
	public RenderException(String message) {
		super(message);
	}
}
