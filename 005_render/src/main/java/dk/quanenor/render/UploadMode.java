/*
 * Selects how RenderTexture transfers pixels: straight from client memory, or through a pixel
 * buffer object.
 */
package dk.quanenor.render;

public enum UploadMode {
    DIRECT,
    PBO;
}
