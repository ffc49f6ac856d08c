package dk.quanenor.render;

/**
 * How a pass draws, in the order RenderMaps.passMap indexes it: ShaderProgram.getPassType() is
 * the ordinal plus one.
 */
public enum PassType {
	POINT,
	QUAD,
	POINT_GRID;
}
