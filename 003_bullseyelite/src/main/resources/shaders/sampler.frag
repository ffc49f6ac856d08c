#version 150 compatibility
// Sampler: the camera frame (unit 0) as brightness, stretched between the lowest (red) and
// highest (green) value of the limit texture (unit 1); flipped upside down when flip is set.
in vec2 texCoord;
uniform sampler2D frame;
uniform sampler2D limits;
uniform bool flip;

void main() {
	vec2 t = flip ? vec2(texCoord.x, 1.0 - texCoord.y) : texCoord;
	float v = dot(texture(frame, t).rgb, vec3(0.299, 0.587, 0.114));
	vec2 limit = texture(limits, t).rg;
	v = clamp((v - limit.x) / max(limit.y - limit.x, 1.0 / 255.0), 0.0, 1.0);
	gl_FragColor = vec4(v, v, v, 1.0);
}
