/*
 * Renders a list of shader passes each frame into their output textures through one framebuffer
 * object. It then runs the post effects and, on a window, shows the last pass's output as a
 * fullscreen quad. setScene stores the pass, effect and delete lists and triggers display() on the
 * window or offscreen drawable. JOGL runs init before the first display, and init creates the quad
 * buffer that drawQuad reads. Viewport size and blend mode are cached in fields across passes and
 * frames, so GL state changes only when a pass differs from the one before it.
 */
package dk.quanenor.render;

import com.jogamp.newt.opengl.GLWindow;

import dk.quanenor.gl.shader.PassthroughShader;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.List;

import com.jogamp.nativewindow.WindowClosingProtocol.WindowClosingMode;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;

public final class GLRenderer implements GLEventListener {
	
	private final GLWindow window;
    
    private final GLOffscreenAutoDrawable offscreen;
    
    private List passes;
    
    private List postEffects;
    
    /**
     * Shared with the caller: display locks this list while it deletes and clears it, so additions
     * made under the same lock don't interleave with a deletion.
     */
    private List deleteQueue;
    
    /**
     * Stays -1 until the first display with passes creates the framebuffer; every pass renders
     * through this one object by swapping its color attachment.
     */
    private int framebufferId;
    
    /**
     * True when width or height is positive; it picks a window or a 1x1 offscreen drawable, the
     * swap interval, and whether display ends with a swap.
     */
    private boolean windowed;
    
    /**
     * Used only on a window, to copy the last pass's output to the screen.
     */
    private ShaderProgram program;
    
    private final int width, height;
    
    /**
     * Both start at -1 so the first glViewport always runs; passes and the final window draw share
     * this cache.
     */
    private int lastViewportWidth, lastViewportHeight;
    
    private int lastBlendMode;
    
    private final TextureUnits binder;
    
    /**
     * Stays -1 until init generates the quad buffer.
     */
    private int vertexBufferId;
    
    /**
     * The chain ends at the last constructor with width and height 0 and no fullscreen, so this
     * constructor always builds an offscreen renderer.
     */
    public GLRenderer() {
    	this(0, 0);
    }

    private GLRenderer(int width, int height) {
    	this(0, 0, false);
    }
    
    private GLRenderer(int width, int height, boolean isFullscreen) {
    	this(width, height, false, null);
    }
    
    private GLRenderer(int width, int height, boolean isFullscreen, GLContext offscreenContext) {
    	super();
        
        this.width = width;
        this.height = height;
        this.binder = new TextureUnits();
        
        this.lastViewportWidth = -1;
        this.lastViewportHeight = -1;
        
        this.vertexBufferId = -1;
        
        // Seed for blend-state caching: a first pass whose getBlendMode() is also 5 skips the
        // blend switch.
        this.lastBlendMode = 5;
        
        if (width <= 0 && height <= 0) {
            this.windowed = false;
        }
        else {
            this.windowed = true;
        }
        
        GLCapabilities caps = new GLCapabilities(GLProfile.getDefault());
        
        if (this.windowed) {
        	caps.setDoubleBuffered(true);
        	
        	this.window = GLWindow.create(caps);
            // Auto swap is off; display swaps by itself after glFinish.
            this.window.setAutoSwapBufferMode(false);
            this.window.addGLEventListener(this);
            this.window.setUndecorated(isFullscreen);
            
            this.window.setSize(width, height);
            
            this.window.setVisible(true);
        	
        	// Closing the window does nothing by itself; destroy() releases it.
        	this.window.setDefaultCloseOperation(WindowClosingMode.DO_NOTHING_ON_CLOSE);
        	
        	this.offscreen = null;
        }
        else {
        	caps.setOnscreen(false);
        	
            // The 1x1 drawable only supplies a GL context; passes render into their own output
            // textures through the framebuffer, with the viewport sized to each texture.
            this.offscreen = GLDrawableFactory.getDesktopFactory().createOffscreenAutoDrawable(null, caps, null, 1, 1);
            this.offscreen.addGLEventListener(this);
            this.offscreen.setAutoSwapBufferMode(false);
            // The first display makes the context current, which runs init and creates the quad
            // buffer before any setScene.
            this.offscreen.display();
            
            System.out.println("Offscreen buffer created: " + this.offscreen.getClass().getSimpleName());
            
            this.window = null;
        }
        
        this.program = new PassthroughShader();
        
        this.framebufferId = -1;
    }
    
    public final void dispose(GLAutoDrawable drawable) {
        System.out.println("Disposing ImageGL window");
    }

    /**
     * Tears down whichever drawable the constructor created, chosen by windowed.
     */
    public final void destroy() {
    	if (this.windowed) {
	        this.window.setVisible(false);
	        this.window.destroy();
    	}
    	else {
	        this.offscreen.destroy();
    	}
    }

    /**
     * Called by JOGL when the drawable's context first becomes current; it sets the swap interval
     * and uploads the quad that drawQuad draws.
     */
    public final void init(GLAutoDrawable drawable) {
    	GL2 gl = drawable.getGL().getGL2();
    	
    	//Vsync
        if (this.windowed) {
            gl.setSwapInterval(1);
        }
        else {
            gl.setSwapInterval(0);
        }

        IntBuffer intBuffer = IntBuffer.allocate(1);
        gl.glGenBuffers(1, intBuffer);
        
        this.vertexBufferId = intBuffer.get(0);

        // Four clip-space corners, counter-clockwise from bottom left at z 0, forming one quad
        // that covers the whole viewport.
        float[] data = new float[] {-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0};	
		
		// The vertex array client state stays enabled for every later drawQuad; it isn't set per
		// draw.
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);

		gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, this.vertexBufferId);
		// 4 vertices times 3 floats times 4 bytes gives 48 bytes, the whole data array.
		gl.glBufferData(GL2.GL_ARRAY_BUFFER, 4 * 3 * 4, FloatBuffer.wrap(data), GL.GL_STATIC_DRAW);

		System.out.println("Init done!");
    }

    public final void reshape(GLAutoDrawable drawable, int x, int y, int w, int h) {
        System.out.println("reshape done!");
    }

    /**
     * Synchronized so that two display calls don't interleave; each frame runs deletes, then
     * passes, then post effects, then the copy to screen on a window.
     */
    public final synchronized void display(GLAutoDrawable drawable) {
        // Queued textures are deleted even when no scene is set, because this runs before the
        // passes check, inside display where the context is current.
        if (this.deleteQueue != null) {
        	synchronized (this.deleteQueue) {
        		Iterator deleteIt = this.deleteQueue.iterator();
        		
        		while(deleteIt.hasNext()) {
        			Texture tex;
        			
        			tex = (Texture) deleteIt.next();
        			
        			tex.delete();
        		}
        		
        		this.deleteQueue.clear();
        	}
        }
        
        // With no passes, nothing is drawn, finished or swapped.
        if (this.passes == null) {
            return;
        }
        
        GL2 gl = drawable.getGL().getGL2();
        
        // Created here because a GL context is current only inside display.
        if (this.framebufferId == -1) {
        	int[] intBuf = new int[1];
            gl.glGenFramebuffers(1, intBuf, 0);
            
            this.framebufferId = intBuf[0];
        }
        
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, this.framebufferId);
        
        Iterator passIt = this.passes.iterator();
        
        while(passIt.hasNext()) {
        	ShaderPass pass;
        	
        	pass = (ShaderPass) passIt.next();
        	
        	// A disabled pass changes no state, so the cached viewport and blend mode stay those
        	// of the last enabled pass.
        	if (!pass.getEnabled()) {
        		continue;
        	}
        	
        	// Example: two 512x512 passes in a row set the viewport once, and a 256x256 pass after
        	// them sets it again.
        	if (pass.getOutputTexture().getWidth() != this.lastViewportWidth || pass.getOutputTexture().getHeight() != this.lastViewportHeight) {
        		gl.glViewport(0, 0, pass.getOutputTexture().getWidth(), pass.getOutputTexture().getHeight());
        		
        		this.lastViewportWidth = pass.getOutputTexture().getWidth();
        		this.lastViewportHeight = pass.getOutputTexture().getHeight();
        	}
        	
        	// The output is uploaded and then attached as color attachment 0, so this pass's
        	// drawing lands in it.
        	pass.getOutputTexture().upload();
        	
        	gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL2.GL_TEXTURE_2D, pass.getOutputTexture().getTextureId(), 0);
        	
        	Texture[] textures = pass.getTextures();
            
            // Texture t is activated on unit t before its upload.
            for(int t = 0; t < textures.length; ++t) {
                this.binder.activate(gl, t);
                textures[t].upload();
            }
           
            // Binding may relink the program, and it pushes all the program's uniforms on every
            // call (see ShaderProgram.bind).
            pass.getShader().bind(gl);
            
            // Blend state changes only when getBlendMode() differs from the previous pass's. For
            // example, blend mode 3 reads blendMap[2] = 4, which gives GL_ONE, GL_ZERO. The
            // default case also clears the attached output, but only on such a change.
            if (pass.getBlendMode() != this.lastBlendMode) {
            	switch (RenderMaps.blendMap[pass.getBlendMode() - 1]) {
                    case 1: {
                    	gl.glEnable(GL.GL_BLEND);
                    	gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

                        break;
                    }
                    case 2: {
                    	gl.glEnable(GL.GL_BLEND);
                    	gl.glBlendFunc(GL.GL_ONE_MINUS_DST_ALPHA, GL.GL_DST_ALPHA);

                        break;
                    }
                    case 3: {
                    	gl.glEnable(GL.GL_BLEND);
                    	gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE);

                        break;
                    }
                    case 4: {
                    	gl.glEnable(GL.GL_BLEND);
                    	gl.glBlendFunc(GL.GL_ONE, GL.GL_ZERO);

                        break;
                    }
                    default: {
                    	gl.glDisable(GL.GL_BLEND);
                    	gl.glClear(GL.GL_COLOR_BUFFER_BIT);

                        break;
                    }
                }

                this.lastBlendMode = pass.getBlendMode();
            }
            
            // getPassType() 2, the ShaderProgram default, reads passMap[1] = 1 and draws the
            // fullscreen quad. Type 1 reads passMap[0] = 2 and draws one point at the origin. Type
            // 3 reads passMap[2] = 3 and lets the pass draw itself. A slot holding 0 matches no
            // case and draws nothing.
            switch (RenderMaps.passMap[pass.getShader().getPassType() - 1]) {
	            case 1: {
	            	this.drawQuad(gl);
	
	                break;
	            }
	            case 2: {
	            	System.out.println("Point");
	            	
	            	gl.glBegin(GL.GL_POINTS);
	            	gl.glVertex3f(0,0,0);
	            	gl.glEnd();
	            	
	                break;
		        }
		        case 3: {
		            pass.draw(gl);
		
		            break;
		        }
            }
        }
        
        // Post effects run after all passes while this framebuffer is still bound; a
        // RenderException from one is printed and the next effect still runs.
        if (this.postEffects != null) {
            Iterator effectIt = this.postEffects.iterator();

            while (effectIt.hasNext()) {
            	PostEffect eff;
            	
            	eff = (PostEffect)effectIt.next();
            	
                try {
					eff.render(this.binder, this);
            		} catch (RenderException e) {
					System.out.println(e);
				}
            }
        }
        
        // Only a window shows the result; offscreen, the results stay in the pass output textures.
        if (this.windowed) {
            gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
            
            // Restores the window viewport, since the passes leave it at a texture size.
            if (this.width != this.lastViewportWidth || this.height != this.lastViewportHeight) {
            	gl.glViewport(0, 0, this.width, this.height);
        		
                this.lastViewportWidth = this.width;
                this.lastViewportHeight = this.height;
            }

            // The last pass in the list is shown even if it is disabled, drawn with the
            // passthrough program on unit 0.
            if (!this.passes.isEmpty()) {
            	gl.glClear(GL.GL_COLOR_BUFFER_BIT);
                
                ShaderPass last = (ShaderPass) this.passes.get(this.passes.size() - 1);
                
                this.binder.activate(gl, 0);
                this.program.bind(gl);
                
                last.getOutputTexture().upload();
                
                this.drawQuad(gl);
            }
            
            // glFinish waits for all GL work before the manual swap, since auto swap is off.
            gl.glFinish();
            this.window.swapBuffers();
        }
        else {
        	// glFinish blocks until the frame is complete before display returns.
        	gl.glFinish();
        }
    }
    
	/**
	 * Clears the old scene first, so a null renderPasses leaves the renderer empty and draws
	 * nothing, though the queued deletions still run. One frame is rendered through the
	 * drawable's display().
	 */
	public final void setScene(List renderPasses,
			List postFx,
			List deleteQueue) {
		this.passes = null;
        this.postEffects = null;
        this.deleteQueue = deleteQueue;
        
        if (renderPasses != null) {
            this.passes = renderPasses;
            // postFx is kept only with a non-null renderPasses; a null postFx skips the effects
            // stage.
            this.postEffects = postFx;
        }
        
        if (this.windowed) {
            this.window.display();
        }
        else {
        	this.offscreen.display();
        }
	}

	/**
	 * Draws 4 vertices of 3 floats from offset 0 of init's buffer; it relies on the buffer id and
	 * the vertex array client state that init set up.
	 */
	public final void drawQuad(GL2 gl) {
		gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, this.vertexBufferId);
		gl.glVertexPointer(3, GL.GL_FLOAT, 0, 0);

		gl.glDrawArrays(GL2.GL_QUADS, 0, 4);
	}

}
