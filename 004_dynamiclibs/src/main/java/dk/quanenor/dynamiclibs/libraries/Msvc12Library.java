/*
 * Native library in the "msvc12" sub-folder with no dependencies or hooks.
 */
package dk.quanenor.dynamiclibs.libraries;

import dk.quanenor.dynamiclibs.NativeLibrary;

public final class Msvc12Library extends NativeLibrary{
	public Msvc12Library(){
		super("msvc12");
	}
}
