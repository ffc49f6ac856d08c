#version 150 compatibility
// TagShader: scores the pixel as a tag centre (frame -> circle). A tag has a white centre disc
// (radius size/2), a black ring around it (size/2..1.5 size) and a white reference ring from
// radius - size to radius. Output (score, 1 = tag kind, 0); 0 where it is no candidate.
uniform sampler2D frame;
uniform float radius;
uniform float size;
uniform float brightness;
uniform float sensitivity;
uniform float share;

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
	float white[21];
	float black[12];
	white[0] = lum(p);
	// Quick rejection: the centre must be brighter than the black ring across.
	if (white[0] - max(lum(p + vec2(size, 0.0)), lum(p - vec2(size, 0.0))) < brightness) {
		gl_FragColor = vec4(0.0);
		return;
	}
	float whiteSum = white[0];
	for (int i = 0; i < 4; i++) {
		white[1 + i] = lum(p + 0.25 * size * dir(float(i) * 90.0));
		whiteSum += white[1 + i];
	}
	for (int i = 0; i < 16; i++) {
		white[5 + i] = lum(p + (radius - 0.5 * size) * dir(float(i) * 22.5));
		whiteSum += white[5 + i];
	}
	float blackSum = 0.0;
	for (int i = 0; i < 12; i++) {
		black[i] = lum(p + size * dir(float(i) * 30.0 + 15.0));
		blackSum += black[i];
	}
	float contrast = whiteSum / 21.0 - blackSum / 12.0;
	if (contrast < brightness) {
		gl_FragColor = vec4(0.0);
		return;
	}
	float level = blackSum / 12.0 + sensitivity * contrast;
	float wrong = 0.0;
	for (int i = 0; i < 21; i++) {
		wrong += white[i] < level ? 1.0 : 0.0;
	}
	for (int i = 0; i < 12; i++) {
		wrong += black[i] > level ? 1.0 : 0.0;
	}
	if (wrong > share * 33.0) {
		gl_FragColor = vec4(0.0);
		return;
	}
	gl_FragColor = vec4(contrast * (1.0 - wrong / 33.0), 1.0, 0.0, 1.0);
}
