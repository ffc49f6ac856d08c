package dk.quanenor.render;

/**
 * Runs after the passes of a frame, with the GL context current, e.g. to read a texture back.
 */
public interface PostEffect {
	public void render(TextureUnits binder, GLRenderer renderer) throws RenderException;
}
