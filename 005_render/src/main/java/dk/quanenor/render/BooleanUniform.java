/*
 * Holds a boolean uniform and writes it with glUniform1i as 1 or 0 to the location inherited from
 * Uniform; computeValue returns it boxed.
 */
package dk.quanenor.render;

import com.jogamp.opengl.GL2;

public final class BooleanUniform extends Uniform {
	
	private boolean value;

	public BooleanUniform(String name, boolean value) {
		super(name);
		
		this.value = value;
	}
	
	@Override
	public final void apply(GL2 gl) {
		gl.glUniform1i(this.location, this.value ? 1 : 0);
	}

	public final void setValue(boolean value) {
		this.value = value;
	}

	@Override
	public final Object computeValue() {
		return this.value;
	}

}
