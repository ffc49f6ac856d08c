#version 150 compatibility
// RotationShader: the result of each candidate (center, id, rotation -> result) as (x, y, id,
// angle): x and y 0..1 of the frame, id >= 0 a tag, -1 a finger; 0 when rejected.
uniform sampler2D center;
uniform sampler2D id;
uniform sampler2D rotation;

void main() {
	ivec2 p = ivec2(gl_FragCoord.xy);
	vec4 i = texelFetch(id, p, 0);
	vec4 r = texelFetch(rotation, p, 0);
	if (i.y < 0.5 || r.w == 0.0) {
		gl_FragColor = vec4(0.0);
		return;
	}
	gl_FragColor = vec4(r.x, r.y, i.x, r.w > 0.0 ? r.z : 0.0);
}
