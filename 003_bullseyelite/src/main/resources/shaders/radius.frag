#version 150 compatibility
// RadiusShader: keeps a score only where it is the highest within radius pixels; ties go to the
// pixel first in row order. Output (score, kind, 0, 1) there and 0 elsewhere.
uniform sampler2D score;
uniform float radius;

void main() {
	ivec2 p = ivec2(gl_FragCoord.xy);
	vec4 v = texelFetch(score, p, 0);
	if (v.r <= 0.0) {
		gl_FragColor = vec4(0.0);
		return;
	}
	ivec2 size = textureSize(score, 0);
	int n = int(ceil(radius));
	for (int dy = -n; dy <= n; dy++) {
		for (int dx = -n; dx <= n; dx++) {
			ivec2 q = p + ivec2(dx, dy);
			if (float(dx * dx + dy * dy) > radius * radius || q.x < 0 || q.y < 0 || q.x >= size.x || q.y >= size.y) {
				continue;
			}
			float u = texelFetch(score, q, 0).r;
			if (u > v.r || (u == v.r && (dy < 0 || (dy == 0 && dx < 0)))) {
				gl_FragColor = vec4(0.0);
				return;
			}
		}
	}
	gl_FragColor = vec4(v.r, v.g, 0.0, 1.0);
}
