#version 150 compatibility
// ThresholdFilter: takes the new frame's brightness (unit 0) where it differs from the previous
// output (unit 1) by more than threshold, and keeps the previous value elsewhere.
in vec2 texCoord;
uniform sampler2D frame;
uniform sampler2D previous;
uniform float threshold;

void main() {
	float v = dot(texture(frame, texCoord).rgb, vec3(0.299, 0.587, 0.114));
	float old = texture(previous, texCoord).r;
	float result = abs(v - old) > threshold ? v : old;
	gl_FragColor = vec4(result, result, result, 1.0);
}
