#version 150 compatibility
// The vertex stage of every ShaderProgram. The full-screen quad arrives in clip space (-1..1) and
// texCoord is the matching 0..1 texture position. The points of a point-grid pass (ShaderPass.draw)
// are pixel positions; they reach the geometry shader unchanged in gl_Position.
out vec2 texCoord;

void main() {
	texCoord = gl_Vertex.xy * 0.5 + 0.5;
	gl_Position = gl_Vertex;
}
