/*
 * Native library in the "jogl" sub-folder that needs GlueGen first on every platform; it starts
 * the AWT toolkit and loads jawt before its own files.
 */
package dk.quanenor.dynamiclibs.libraries;

import dk.quanenor.dynamiclibs.NativeLibrary;

import java.awt.Toolkit;

public final class JoglLibrary extends NativeLibrary{
    public JoglLibrary(){
        super("jogl");
        addToPlatforms(new GlueGenLibrary(), 4);
    }
    
        @Override
        public final void beforeLoad(){
            Toolkit.getDefaultToolkit();
            System.loadLibrary("jawt");
        }
}
