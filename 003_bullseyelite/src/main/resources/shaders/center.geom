#version 150 compatibility
// CenterShader: one point a tile, at the tile's first pixel. Writes the tile's marked candidates
// (x, y in pixels, score, kind) to texels (0..depth-1, tile) and zeroes the rest of the row.
layout(points) in;
layout(points, max_vertices = 8) out;

uniform sampler2D ring;
uniform int tileWidth;
uniform int tileHeight;
uniform int depth;
uniform float tileCount;
uniform bool tags;
uniform bool fingers;

out vec4 value;

void emit(int slot, float tile, vec4 v) {
	gl_Position = vec4((float(slot) + 0.5) / float(depth) * 2.0 - 1.0, (tile + 0.5) / tileCount * 2.0 - 1.0, 0.0, 1.0);
	value = v;
	EmitVertex();
	EndPrimitive();
}

void main() {
	ivec2 size = textureSize(ring, 0);
	ivec2 origin = ivec2(gl_in[0].gl_Position.xy + 0.5);
	int tilesX = (size.x + tileWidth - 1) / tileWidth;
	float tile = float((origin.y / tileHeight) * tilesX + origin.x / tileWidth);
	int count = 0;
	for (int y = 0; y < tileHeight; y++) {
		for (int x = 0; x < tileWidth; x++) {
			ivec2 p = origin + ivec2(x, y);
			if (count >= depth || p.x >= size.x || p.y >= size.y) {
				continue;
			}
			vec4 c = texelFetch(ring, p, 0);
			if (c.a < 0.5 || c.r <= 0.0 || (c.g > 0.0 && !tags) || (c.g < 0.0 && !fingers)) {
				continue;
			}
			emit(count, tile, vec4(vec2(p) + 0.5, c.r, c.g));
			count++;
		}
	}
	for (int k = count; k < depth; k++) {
		emit(k, tile, vec4(0.0));
	}
}
