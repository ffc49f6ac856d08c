#version 150 compatibility
// RingFinder: refines each candidate (center, frame -> rotation). A tag's centre is the centroid
// of its white centre disc and its angle is read off the orientation ring (white segments 4, 21
// and 23 of 36, counter-clockwise on screen). A finger's centre is the centroid of its blob.
// Output (x, y as 0..1 of the frame, angle in radians, kind); 0 for empty or switched-off kinds.
uniform sampler2D center;
uniform sampler2D frame;
uniform float tagRadius;
uniform float tagSize;
uniform float fingerRadius;
uniform bool tags;
uniform bool fingers;

vec2 frameSize;

float lum(vec2 p) {
	return texture(frame, p / frameSize).r;
}

// Counter-clockwise on screen; frame rows run downwards.
vec2 dir(float degrees) {
	float a = radians(degrees);
	return vec2(cos(a), -sin(a));
}

float ringMean(vec2 c, float r) {
	float sum = 0.0;
	for (int i = 0; i < 16; i++) {
		sum += lum(c + r * dir(float(i) * 22.5 + 11.25));
	}
	return sum / 16.0;
}

// Brightness-weighted centroid of the pixels within r of c, the weight rising from lo to hi.
vec2 weightedCenter(vec2 c, float r, float lo, float hi) {
	vec2 sum = vec2(0.0);
	float total = 0.0;
	int n = int(ceil(r));
	vec2 base = floor(c) + 0.5;
	for (int dy = -n; dy <= n; dy++) {
		for (int dx = -n; dx <= n; dx++) {
			vec2 q = base + vec2(dx, dy);
			if (dot(q - c, q - c) > r * r || q.x < 0.0 || q.y < 0.0 || q.x > frameSize.x || q.y > frameSize.y) {
				continue;
			}
			float w = clamp((texelFetch(frame, ivec2(q), 0).r - lo) / max(hi - lo, 0.01), 0.0, 1.0);
			sum += w * q;
			total += w;
		}
	}
	return total > 0.0 ? sum / total : c;
}

float tagAngle(vec2 c, float lo, float hi) {
	float r = tagRadius + 0.5 * tagSize;
	float v[72];
	for (int m = 0; m < 72; m++) {
		v[m] = lum(c + r * dir(float(m) * 5.0 + 2.5));
	}
	// Coarse: the 5 degree shift that best puts white on the template's white half-segments and
	// black on their neighbours.
	int best = 0;
	float bestScore = -1000.0;
	for (int j = 0; j < 72; j++) {
		float s = v[(8 + j) % 72] + v[(9 + j) % 72] + v[(42 + j) % 72] + v[(43 + j) % 72] + v[(46 + j) % 72] + v[(47 + j) % 72]
				- 0.6 * (v[(6 + j) % 72] + v[(7 + j) % 72] + v[(10 + j) % 72] + v[(11 + j) % 72] + v[(40 + j) % 72]
				+ v[(41 + j) % 72] + v[(44 + j) % 72] + v[(45 + j) % 72] + v[(48 + j) % 72] + v[(49 + j) % 72]);
		if (s > bestScore) {
			bestScore = s;
			best = j;
		}
	}
	float coarse = float(best) * 5.0;
	// Fine: the centroid of each white segment within 10 degrees of where the coarse angle puts it.
	float offset = 0.0;
	for (int k = 0; k < 3; k++) {
		float middle = (k == 0 ? 45.0 : (k == 1 ? 215.0 : 235.0)) + coarse;
		float sum = 0.0;
		float total = 0.0;
		for (int i = -20; i <= 20; i++) {
			float a = float(i) * 0.5;
			float w = clamp((lum(c + r * dir(middle + a)) - lo) / max(hi - lo, 0.01), 0.0, 1.0);
			sum += w * a;
			total += w;
		}
		offset += total > 0.0 ? sum / total : 0.0;
	}
	return radians(mod(coarse + offset / 3.0 + 360.0, 360.0));
}

void main() {
	frameSize = vec2(textureSize(frame, 0));
	vec4 c = texelFetch(center, ivec2(gl_FragCoord.xy), 0);
	if (c.z <= 0.0 || (c.w > 0.0 && !tags) || (c.w < 0.0 && !fingers)) {
		gl_FragColor = vec4(0.0);
		return;
	}
	vec2 p = c.xy;
	float angle = 0.0;
	if (c.w > 0.0) {
		float lo = 0.0;
		float hi = 1.0;
		for (int i = 0; i < 3; i++) {
			hi = 0.5 * (ringMean(p, tagRadius - 0.5 * tagSize) + lum(p));
			lo = ringMean(p, tagSize);
			float d = 0.1 * (hi - lo);
			p = weightedCenter(p, tagSize, lo + d, hi - d);
		}
		angle = tagAngle(p, lo, hi);
	}
	else {
		for (int i = 0; i < 2; i++) {
			float lo = ringMean(p, 1.5 * fingerRadius);
			float hi = lum(p);
			float d = 0.1 * (hi - lo);
			p = weightedCenter(p, 1.3 * fingerRadius, lo + d, hi - d);
		}
	}
	gl_FragColor = vec4(p / frameSize, angle, c.w);
}
