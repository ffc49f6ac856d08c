package dk.quanenor.gl.shader;

/**
 * Which kinds of object the tracking shaders look for.
 */
public enum EnabledState {
	TAG_ONLY,
	FINGER_ONLY,
	ALL;
}
