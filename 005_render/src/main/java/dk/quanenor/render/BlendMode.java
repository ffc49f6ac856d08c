package dk.quanenor.render;

/**
 * How a pass combines with its output texture, in the order RenderMaps.blendMap indexes it:
 * ShaderPass.setBlendMode takes the ordinal plus one (CLEAR, 5, is the default).
 */
public enum BlendMode {
	ALPHA,
	BEHIND,
	REPLACE,
	ADD,
	CLEAR;
}
