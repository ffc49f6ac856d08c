#version 150 compatibility
// FingerShader: scores the pixel as the centre of a bright round blob (frame -> finger). Bright
// out to radius - sensitivity, dark from radius + sensitivity, by at least brightness. The centre
// is averaged over smoothing (the filter setting) pixels. Output (score, -1 = finger kind, 0, 1);
// 0 where it is no candidate.
uniform sampler2D frame;
uniform float radius;
uniform float brightness;
uniform float sensitivity;
uniform float smoothing;

vec2 frameSize;

float lum(vec2 p) {
	return texture(frame, p / frameSize).r;
}

vec2 dir(float degrees) {
	float a = radians(degrees);
	return vec2(cos(a), sin(a));
}

void main() {
	frameSize = vec2(textureSize(frame, 0));
	vec2 p = gl_FragCoord.xy;
	float inside = (lum(p) + lum(p + vec2(smoothing, 0.0)) + lum(p - vec2(smoothing, 0.0))
			+ lum(p + vec2(0.0, smoothing)) + lum(p - vec2(0.0, smoothing))) / 5.0;
	float inner = max(radius - sensitivity, 0.5 * radius);
	float outer = radius + sensitivity;
	float outside = 0.0;
	for (int i = 0; i < 16; i++) {
		outside = max(outside, lum(p + outer * dir(float(i) * 22.5)));
	}
	if (inside - outside < brightness) {
		gl_FragColor = vec4(0.0);
		return;
	}
	for (int i = 0; i < 8; i++) {
		inside = min(inside, lum(p + inner * dir(float(i) * 45.0 + 22.5)));
	}
	float score = inside - outside;
	gl_FragColor = score < brightness ? vec4(0.0) : vec4(score, -1.0, 0.0, 1.0);
}
