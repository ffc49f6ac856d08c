#version 150 compatibility
// ColorConverter: grows the limit texture (red lowest, green highest brightness seen) with the
// filtered frame (unit 0), read as brightness after an optional red/blue swap, and the previous
// limits (unit 1).
in vec2 texCoord;
uniform sampler2D frame;
uniform sampler2D limits;
uniform bool swap;

void main() {
	vec3 c = texture(frame, texCoord).rgb;
	float v = dot(swap ? c.bgr : c, vec3(0.299, 0.587, 0.114));
	vec2 old = texture(limits, texCoord).rg;
	gl_FragColor = vec4(min(old.x, v), max(old.y, v), 0.0, 1.0);
}
