/*
 * Native library in the "ueye" sub-folder; on Windows, Msvc13 loads first.
 */
package dk.quanenor.dynamiclibs.libraries;

import dk.quanenor.dynamiclibs.NativeLibrary;

public final class UeyeLibrary extends NativeLibrary{
	public UeyeLibrary(){
		super("ueye");
		addToPlatforms(new Msvc13Library(), 1);
	}
}
