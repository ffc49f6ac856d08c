/*
 * Builds, caches and binds a GL program made from a fixed vertex shader, an optional geometry
 * shader and a fragment shader. Subclasses supply the names of the last two, and each source is
 * loaded from resources or files. bind compiles and links the program on first use and rebuilds it
 * after a subclass sets linked. It then makes the program current and updates every uniform.
 * compileShader records each shader id in shaders so that a rebuild can detach and delete them.
 */
package dk.quanenor.render;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;

public abstract class ShaderProgram {
	
	private int programId;
	
	/**
	 * True until bind has built the program, and true again after a rebuild tears it down.
	 */
	private boolean needsLink = true;
	
	/**
	 * Never set true in this class; when a subclass sets it after a build, the next bind discards
	 * and rebuilds the program.
	 */
	protected boolean linked;
	
	/**
	 * Uniform objects whose locations are resolved after each link and whose values are pushed on
	 * every bind.
	 */
	protected List uniforms;
	
	/**
	 * Boxed ids of the shaders created for the current program, filled by compileShader.
	 */
	private List shaders;
	
	public ShaderProgram() {
		this.uniforms = new LinkedList();
		this.shaders = new LinkedList();
	}
	
	/**
	 * Returns a resource or file name, not GLSL text; compileShader loads it.
	 */
	protected abstract String fragmentSource();
	
	/**
	 * Null means no geometry shader; otherwise it returns a name, as fragmentSource does.
	 */
	protected abstract String geometrySource();
	
	/**
	 * 2 maps through RenderMaps.passMap to GLRenderer's fullscreen quad draw.
	 */
	public int getPassType() {
		return 2;
	}
	
	/**
	 * Receives the whole text with @!@ between lines; compileShader splits on those markers after
	 * this call, so they decide how the source is divided.
	 */
	protected String preprocess(String source) {
		return source;
	}
	
	public final void bind(GL2 gl) {
		// Teardown: program 0 is made current first so the old program isn't in use when deleted;
		// then its shaders and the program are deleted and each uniform's location is invalidated.
		if (this.linked && !this.needsLink) {
			gl.glUseProgram(0);
			
			Iterator shaderIt = this.shaders.iterator();
			
			while(shaderIt.hasNext()) {
				int id;
				
				id = ((Integer)shaderIt.next()).intValue();
				
				gl.glDetachShader(this.programId, id);
				gl.glDeleteShader(id);
			}
			
			this.shaders.clear();
			gl.glDeleteProgram(this.programId);
			
			Uniform u;
			// The for loop's update clause calls invalidate() on each uniform right after the body
			// fetches it.
			for(Iterator uniformIt = this.uniforms.iterator(); uniformIt.hasNext(); u.invalidate()) {                
                u = (Uniform)uniformIt.next();
            }
			
			this.needsLink = true;
			this.linked = false;
		}
		
		if (this.needsLink) {
			this.programId = gl.glCreateProgram();
			
			// The vertex stage is always fullscreen.vert, whatever the subclass.
			this.compileShader(gl, GL2.GL_VERTEX_SHADER, "fullscreen.vert");
			
			String gs;
			if ((gs = this.geometrySource()) != null) {
				this.compileShader(gl, GL3.GL_GEOMETRY_SHADER, gs);
			}
			
			this.compileShader(gl, GL2.GL_FRAGMENT_SHADER, this.fragmentSource());
			int[] is;
			byte[] infolog;
			
			// Linking runs even if a compile failed; the link status then reports the failure.
			gl.glLinkProgram(this.programId);
			
			boolean err;
			
			is = new int[1];
			gl.glGetProgramiv(this.programId, GL2.GL_LINK_STATUS, is, 0);
			// Link and validation status are each compared to 1 (GL_TRUE); a failed link skips
			// validation.
			if(is[0] != 1) {
				err = true;
				System.out.println("Program link failed!");
			}
			else {
				gl.glValidateProgram(this.programId);
				is = new int[1];
				gl.glGetProgramiv(this.programId, GL2.GL_VALIDATE_STATUS, is, 0);
				if(is[0] != 1) {
					err = true;
					System.out.println("Program validation failed!");
				}
				else {
					err = false;
				}
			}
			
			// The info log is printed only when GL reports a non-empty one.
			if(err) {
				is = new int[1];
				gl.glGetProgramiv(this.programId, GL2.GL_INFO_LOG_LENGTH, is, 0);
				if(is[0] > 0) {
					infolog = new byte[is[0]];
					gl.glGetProgramInfoLog(this.programId, is[0], is, 0, infolog, 0);
					System.out.println("Error in program:\n" + new String(infolog));
				}
			}
			
			Uniform u;
			// Locations are looked up after linking, in list order, even when linking or
			// validation failed.
			for(Iterator uniformIt = this.uniforms.iterator(); uniformIt.hasNext(); u.resolveLocation(gl, this.programId)) {                
                u = (Uniform)uniformIt.next();
            }
			
			// Cleared whatever the outcome, so a failed program is reused on later binds unless
			// linked is set.
			this.needsLink = false;
		}
		
		gl.glUseProgram(this.programId);
		
		Uniform u;
		// Every bind pushes each uniform's current value through update.
		for(Iterator uniformIt = this.uniforms.iterator(); uniformIt.hasNext(); u.update(gl)) {                
            u = (Uniform)uniformIt.next();
        }
	}
	
	/**
	 * A failure anywhere, such as a missing file or a read error, is logged, and the created
	 * shader is then left unattached.
	 */
	private void compileShader(GL2 gl, int shaderType, String name) {
		BufferedReader reader = null;
		
		try {
			int shaderId = gl.glCreateShader(shaderType);
            // The id is recorded before loading, so a rebuild deletes it even if loading fails.
            this.shaders.add(shaderId);
            
            // Lookup order: the system class loader, this class's loader, the subclass's own
            // class, and finally the bare name as a file path without the shaders prefix.
            InputStream is = ClassLoader.getSystemResourceAsStream("/shaders/" + name);
            
            if (is == null) {
                is = ShaderProgram.class.getClassLoader().getResourceAsStream("/shaders/" + name);
            }
            
            if (is == null) {
                is = getClass().getResourceAsStream("/shaders/" + name);
            }
            
            if (is == null) {
                is = new FileInputStream(name);
            }
            
            reader = new BufferedReader(new InputStreamReader(is));
            
            // The lines a and b become a\n@!@b\n, which splits into a\n and b\n with lengths 2 and
            // 2; an empty file gives one empty string of length 0.
            boolean firstLine = true;
            String code = "";
            String line = reader.readLine();
            
            while(line != null) {
                if (firstLine) {
                    firstLine = false;
                }
                else {
                    code = code + "@!@";
                }
            
                code = code + line + "\n";
                line = reader.readLine();
            }
            
            code = this.preprocess(code);
            String[] codes = code.split("@!@");
            
            int[] lengths = new int[codes.length];
            
            for(int i = 0; i < lengths.length; ++i) {
                lengths[i] = codes[i].length();
            }
            
            // Each line is passed as its own string with an explicit length.
            gl.glShaderSource(shaderId, codes.length, codes, lengths, 0);
            gl.glCompileShader(shaderId);
            gl.glAttachShader(this.programId, shaderId);
            
            int[] is2 = new int[1];
            
            gl.glGetShaderiv(shaderId, GL2.GL_COMPILE_STATUS, is2, 0);
            
            // A failed compile is only logged; the shader stays attached, so the link then fails
            // as well.
            if (is2[0] != 1) {
            	System.out.println("Shader compile failed!");
                is2 = new int[1];
            
                gl.glGetShaderiv(shaderId, GL2.GL_INFO_LOG_LENGTH, is2, 0);
                
                if (is2[0] > 0) {
                	byte[] infolog = new byte[is2[0]];
                    gl.glGetShaderInfoLog(shaderId, is2[0], is2, 0, infolog, 0);
                    System.out.println("Error compiling shader [" + name + "]:\n" + new String(infolog));
                }
            }
            
		} catch (Exception e) {
			Logger.getLogger(ShaderProgram.class.getName()).log(Level.SEVERE, null, e);
		} finally {
            // reader is null if loading failed before it was created; that case and any error from
            // close are ignored here.
            try {
                reader.close();
            }
            catch (Exception ignored) {}
		}
	}

}
