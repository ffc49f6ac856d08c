/*
 * Pairs a shader program with its input textures and one output texture, and draws a grid of
 * points across the first input: one point every spacing pixels in x and y, with z 0. draw builds
 * the grid into a vertex buffer object on its first call after construction or after setSpacing,
 * deleting any buffer that setSpacing retired. It needs a GL2 whose context is current. Blend mode
 * and the enabled flag are only stored here for callers.
 */
package dk.quanenor.render;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

public final class ShaderPass { 
    private final Texture[] textures;
    private final ShaderProgram shader;    
    private final Texture outputTexture;
    
    private boolean enabled;
    
    /**
     * -1 means draw must rebuild the grid before drawing.
     */
    private int vertexBufferId;
    /**
     * A buffer retired by setSpacing, which has no GL handle, so draw deletes it instead.
     */
    private int oldBufferId;
    /**
     * Count of floats in the grid buffer, three per point.
     */
    private int vertexCount;
    private int spacing;
    private int blendMode;
    
    public ShaderPass(final ShaderProgram shader, final Texture outputTexture, final Texture... textures) {
        this.blendMode = 5;        
        this.textures = textures;
        this.outputTexture = outputTexture;
        this.shader = shader;
        this.vertexBufferId = -1;
        this.oldBufferId = -1;
        this.spacing = 64;
        this.enabled = true;
    }
    
    public final void setBlendMode(final int blendMode) {
        this.blendMode = blendMode;
    }
    
    public final int getBlendMode() {
        return this.blendMode;
    }
    
    public final ShaderProgram getShader() {
        return shader;
    }
    
    public final void setSpacing(final int spacing) {
        this.spacing = spacing;
        
        // A second call before draw() keeps the buffer still waiting for deletion.
        if (vertexBufferId != -1) {
            oldBufferId = vertexBufferId;
        }
        vertexBufferId = -1;
    }
    
    public final Texture getOutputTexture() {
        return outputTexture;
    }
    
    public final void draw(final GL2 gl) {
        if (vertexBufferId == -1) {
            if (oldBufferId != -1) {
                IntBuffer buff = IntBuffer.allocate(1);
                buff.put(oldBufferId);
                buff.flip();

                gl.glDeleteBuffers(1, buff);

                oldBufferId = -1;
            }
            // Rounding up lets partial cells still get a point, e.g. width 200 at spacing 64 gives
            // 3.125, so 4 columns at x 0, 64, 128 and 192.
            int length = (int) Math.ceil((double) textures[0].getWidth() / spacing);
            int height = (int) Math.ceil((double) textures[0].getHeight() / spacing);
            
            IntBuffer buff = IntBuffer.allocate(1);
            gl.glGenBuffers(1, buff);
            
            vertexBufferId = buff.get(0);
            FloatBuffer vBuffer = FloatBuffer.allocate(length * height * 3);
                    
            for (int i=0; i<height; i++) {
                for (int j=0; j<length; j++) {
                    vBuffer.put(j * spacing);
                    vBuffer.put(i * spacing);
                    vBuffer.put(0);
                }
            }
            
            vBuffer.flip();
            
            // Counts floats, not points, e.g. a 4x3 grid gives 36.
            vertexCount = vBuffer.remaining();
            
            // Bytes for glBufferData: four per float.
            final int size = vertexCount << 2;
            // The vertex array client state is enabled when the grid is built and left enabled.
            gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
            gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBufferId);
            gl.glBufferData(GL.GL_ARRAY_BUFFER, size, vBuffer, GL2.GL_STATIC_DRAW);
        }
        
        // Bound on every draw because the array buffer binding is global GL state that other code
        // may change.
        gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBufferId);
        gl.glVertexPointer(3, GL.GL_FLOAT, 0, 0);

        // vertexCount holds the number of floats; each point has three of them
        gl.glDrawArrays(GL.GL_POINTS, 0, vertexCount / 3);
    }
    
    public final boolean getEnabled() {
        return enabled;
    }
    
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public final Texture[] getTextures() {
        return textures;
    }
    
    @Override
    public final String toString() {
        return "ShaderPass - Shader: " + shader.getClass().getSimpleName() + " - " + outputTexture + " - " + Arrays.toString(textures);
    }
}
