/*
 * Base for one shader uniform: resolveLocation looks up its location in a program, and each update
 * computes the value and calls apply only when it differs, by equals, from the value last applied.
 * invalidate makes the next update apply again.
 */
package dk.quanenor.render;

import com.jogamp.opengl.GL2;

public abstract class Uniform {
    private String uniformName;
    protected int location;
    private Object cachedValue;
    
    public Uniform(final String name) {
        this.uniformName = name;
        this.cachedValue = null;
    }
    
    public final void resolveLocation(final GL2 gl, final int shaderProgram) {
        this.location = gl.glGetUniformLocation(shaderProgram, this.uniformName);
    }
    
    public final void update(final GL2 gl) {
        Object newValue = computeValue();

        if (cachedValue == null || !cachedValue.equals(newValue)) {
            cachedValue = newValue;

            apply(gl);
        }
    }
    
    public abstract void apply(final GL2 gl);
    public abstract Object computeValue();
    
    public final void invalidate() {
        cachedValue = null;
    }
}
