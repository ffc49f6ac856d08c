/*
 * Native library in the "gluegen" sub-folder; once its files are loaded it sets
 * jogamp.gluegen.UseTempJarCache to false.
 */
package dk.quanenor.dynamiclibs.libraries;

import dk.quanenor.dynamiclibs.NativeLibrary;

public final class GlueGenLibrary extends NativeLibrary{
    public GlueGenLibrary(){ super("gluegen"); }
    
        @Override
        public final void afterLoad(){
            System.setProperty("jogamp.gluegen.UseTempJarCache", "false");
        }
}
