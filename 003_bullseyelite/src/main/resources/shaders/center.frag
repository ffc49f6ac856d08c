#version 150 compatibility
// CenterShader: writes the candidate that the geometry shader placed on this texel.
in vec4 value;

void main() {
	gl_FragColor = value;
}
