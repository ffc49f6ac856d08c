/*
 * Native library in the "cavigrabber" sub-folder; on Windows, Msvc12 loads first.
 */
package dk.quanenor.dynamiclibs.libraries;

import dk.quanenor.dynamiclibs.NativeLibrary;

public final class CaviGrabberLibrary extends NativeLibrary{
	public CaviGrabberLibrary(){
		super("cavigrabber");
		addToPlatforms(new Msvc12Library(), 1);
	}
}
