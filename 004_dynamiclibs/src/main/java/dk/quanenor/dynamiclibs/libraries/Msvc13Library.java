/*
 * Native library in the "msvc13" sub-folder with no dependencies or hooks.
 */
package dk.quanenor.dynamiclibs.libraries;

import dk.quanenor.dynamiclibs.NativeLibrary;

public final class Msvc13Library extends NativeLibrary{
	public Msvc13Library(){
		super("msvc13");
	}
}
