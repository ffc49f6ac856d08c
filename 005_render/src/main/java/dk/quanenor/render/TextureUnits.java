/*
 * Tracks the active texture unit so glActiveTexture is issued only when the unit changes; it
 * starts at 0, which is GL's default unit.
 */
package dk.quanenor.render;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

public final class TextureUnits {
    /**
     * Maps only units 0 to 7; nr indexes into this array.
     */
    private static int[] textureUnitEnums = new int[] { GL.GL_TEXTURE0, GL.GL_TEXTURE1, GL.GL_TEXTURE2, GL.GL_TEXTURE3, GL.GL_TEXTURE4, GL.GL_TEXTURE5,GL.GL_TEXTURE6, GL.GL_TEXTURE7};
 
    private int currentUnit;
    
    public TextureUnits() {
        currentUnit = 0;
    }
    
    public final void activate(final GL2 gl, final int nr) {
        if (currentUnit != nr) {
            currentUnit = nr;
            gl.glActiveTexture(textureUnitEnums[nr]);
        }
    }

}
