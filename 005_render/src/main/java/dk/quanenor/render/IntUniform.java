/*
 * Holds an int uniform and writes it with glUniform1i to the location inherited from Uniform;
 * computeValue returns it boxed.
 */
package dk.quanenor.render;

import com.jogamp.opengl.GL2;

public final class IntUniform extends Uniform {
	
	private int value;

	public IntUniform(String name, int value) {
		super(name);
		
		this.value = value;
	}
	
	@Override
	public final void apply(GL2 gl) {
		gl.glUniform1i(this.location, this.value);
	}

	@Override
	public final Object computeValue() {
		return this.value;
	}

}
