#version 150 compatibility
// MarkerOverlay: the camera image (unit 0) drawn into the frame through the camera's lookup
// texture (unit 1, one texel a target grid point: camera x, y as 0..1 and 1 where the grid has
// the point). Alpha 0 where the grid does not reach.
in vec2 texCoord;
uniform sampler2D source;
uniform sampler2D lookup;

void main() {
	vec2 cells = vec2(textureSize(lookup, 0));
	vec3 l = texture(lookup, (texCoord * (cells - 1.0) + 0.5) / cells).rgb;
	if (l.z < 0.999) {
		gl_FragColor = vec4(0.0);
		return;
	}
	float v = texture(source, l.xy / l.z).r;
	gl_FragColor = vec4(v, v, v, 1.0);
}
