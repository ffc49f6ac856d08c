/*
 * Holds a float uniform and writes it with glUniform1f to the location inherited from Uniform;
 * getValue and computeValue both return it boxed as a Float.
 */
package dk.quanenor.render;

import com.jogamp.opengl.GL2;

public final class FloatUniform extends Uniform {
	
	private float value;
	
	public FloatUniform(String name, float _value) {
		super(name);
		
		this.value = _value;
	}
	
	@Override
	public final void apply(GL2 gl) {
		gl.glUniform1f(this.location, this.value);
	}
	
	public final void setValue(float value) {
		this.value = value;
	}

	public final Float getValue() {
		return this.value;
	}

	@Override
	public final Object computeValue() {
		return this.value;
	}

}
