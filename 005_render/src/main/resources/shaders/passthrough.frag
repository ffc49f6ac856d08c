#version 150 compatibility
// Copies the texture on unit 0.
in vec2 texCoord;
uniform sampler2D texture0;

void main() {
	gl_FragColor = texture(texture0, texCoord);
}
