#version 150 compatibility
// CircleFinder: checks a tag candidate against the rings at its refined centre and angle and
// decodes its id from the bit sample points (center, rotation, frame -> id). Output (id, 1) for
// a tag, (-1, 1) for a finger, 0 when rejected.
uniform sampler2D center;
uniform sampler2D rotation;
uniform sampler2D frame;
uniform float tagRadius;
uniform float tagSize;
uniform int bitCount;
uniform vec2 bits[64];

vec2 frameSize;

float lum(vec2 p) {
	return texture(frame, p / frameSize).r;
}

// Counter-clockwise on screen; frame rows run downwards.
vec2 dir(float a) {
	return vec2(cos(a), -sin(a));
}

void main() {
	frameSize = vec2(textureSize(frame, 0));
	vec4 r = texelFetch(rotation, ivec2(gl_FragCoord.xy), 0);
	if (r.w == 0.0) {
		gl_FragColor = vec4(0.0);
		return;
	}
	if (r.w < 0.0) {
		gl_FragColor = vec4(-1.0, 1.0, 0.0, 0.0);
		return;
	}
	vec2 c = r.xy * frameSize;
	float angle = r.z;
	float white[17];
	float black[16];
	float hi = 0.0;
	float lo = 0.0;
	white[16] = lum(c);
	for (int i = 0; i < 16; i++) {
		float a = radians(float(i) * 22.5 + 11.25);
		white[i] = lum(c + (tagRadius - 0.5 * tagSize) * dir(a));
		black[i] = lum(c + tagSize * dir(a));
		hi += white[i];
		lo += black[i];
	}
	hi = (hi + white[16]) / 17.0;
	lo = lo / 16.0;
	float mid = 0.5 * (hi + lo);
	int errors = 0;
	for (int i = 0; i < 16; i++) {
		errors += (white[i] < mid ? 1 : 0) + (black[i] > mid ? 1 : 0);
	}
	errors += white[16] < mid ? 1 : 0;
	// The orientation ring: white at segments 4, 21 and 23 only.
	for (int m = 0; m < 36; m++) {
		bool expected = m == 4 || m == 21 || m == 23;
		bool seen = lum(c + (tagRadius + 0.5 * tagSize) * dir(angle + radians(float(m) * 10.0 + 5.0))) > mid;
		errors += expected != seen ? 1 : 0;
	}
	if (hi - lo < 0.1 || errors > 4) {
		gl_FragColor = vec4(0.0);
		return;
	}
	float id = 0.0;
	for (int b = 0; b < bitCount; b++) {
		id = id * 2.0 + (lum(c + bits[b].y * tagRadius * dir(bits[b].x + angle)) > mid ? 1.0 : 0.0);
	}
	gl_FragColor = vec4(id, 1.0, 0.0, 0.0);
}
