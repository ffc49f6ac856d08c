/*
 * Pixel encodings; VideoMode falls back to RGB when none is given.
 */
package dk.quanenor.bullseyelite.domain;

public enum PixelFormat {
  RGB,
  YUV,
  MJPEG,
  YUY2,
  GREY,
  UNKNOWN,
}
