package dk.quanenor.bullseyegenerator;

import dk.quanenor.dynamiclibs.DynamicLibs;
import dk.quanenor.dynamiclibs.Platform;

/**
 * Tells whether the native camera libraries (uEye, DirectShow) can be loaded here.
 */
public final class GeneratorSettings {

	private GeneratorSettings() {
	}

	/**
	 * True on every platform DynamicLibs has library folders for.
	 */
	public static boolean isAvailable() {
		return DynamicLibs.currentPlatform() != Platform.UNSUPPORTED;
	}
}
