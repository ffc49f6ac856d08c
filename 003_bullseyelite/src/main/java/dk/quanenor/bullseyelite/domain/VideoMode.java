/*
 * Describes a capture mode: size, bits per pixel, frame rate and pixel format, all final, plus a
 * mutable index. The frame rate is truncated to two decimals on construction. equals and hashCode
 * use only width, height, depth and fps, and matchesShape leaves out fps as well. Modes are
 * written to and read from a resolution XML element, with defaults for any missing attribute.
 */
package dk.quanenor.bullseyelite.domain;

import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

public final class VideoMode {
  private final int width;
  private final int height;
  private final int depth;
  private final float fps;
  /**
   * -1 when not given. Equality ignores it, as it does pixelFormat.
   */
  private int index;
  private final PixelFormat pixelFormat;

  public final PixelFormat getPixelFormat() {
    return pixelFormat;
  }

  public final void setIndex(int index) {
    this.index = index;
  }

  public VideoMode(int width, int height, int depth, float fps, PixelFormat pixelFormat) {
    this(width, height, depth, fps, -1, pixelFormat);
  }

  public VideoMode(int width, int height, int depth, float fps) {
    this(width, height, depth, fps, -1, PixelFormat.RGB);
  }

  private VideoMode(int width, int height, int depth, float fps, int index) {
    this(width, height, depth, fps, index, PixelFormat.RGB);
  }

  public VideoMode(int width, int height, int depth, float fps, int index, PixelFormat pixelFormat) {
    this.index = index;
    this.width = width;
    this.height = height;
    this.depth = depth;
    this.pixelFormat = pixelFormat;
    // Truncates toward zero at two decimals: 25.456 gives 2545.6, cast to 2545, then 25.45.
    this.fps = (int)(fps * 100) / 100F;
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  public final int getDepth() {
    return depth;
  }

  @Override
  public final String toString() {
    return width + "x" + height + "@" + fps + " " + depth + "bpp [" + pixelFormat + "]";
  }

  @Override
  public final int hashCode() {
    int hash = 3;
    hash = 59 * hash + this.width;
    hash = 59 * hash + this.height;
    hash = 59 * hash + this.depth;
    hash = 59 * hash + Float.floatToIntBits(this.fps);
    return hash;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    final VideoMode other = (VideoMode) obj;

    if (this.width != other.width) {
      return false;
    }

    if (this.height != other.height) {
      return false;
    }

    if (this.depth != other.depth) {
      return false;
    }

    if (this.fps != other.fps) {
      return false;
    }

    return true;
  }

  /**
   * Same checks as equals without fps: 640x480 at 24 bpp matches whether it runs at 30 or 15 fps.
   */
  public final boolean matchesShape(Object obj) {
    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    final VideoMode other = (VideoMode) obj;

    if (this.width != other.width) {
      return false;
    }

    if (this.height != other.height) {
      return false;
    }

    if (this.depth != other.depth) {
      return false;
    }

    return true;
  }

  public final float getFps() {
    return fps;
  }

  public final void writeXml(XmlWriter xml) {
    // The index is written but the pixel format is not.
    xml.write("<resolution width=\"" + width + "\" height=\"" + height + "\" depth=\"" + depth + "\" fps=\"" + fps + "\" index=\"" + index + "\"/>");
  }

  public final int getIndex() {
    return index;
  }

  /**
   * Missing attributes default to 640x480, 24 bpp, 25 fps and index -1. With no pixel format
   * stored, every mode read here is RGB.
   */
  public static VideoMode fromSettings(XmlReader xml, String xpath) {
    int width = xml.readInt(xpath + "/resolution/@width", 640);
    int height = xml.readInt(xpath + "/resolution/@height", 480);
    int depth = xml.readInt(xpath + "/resolution/@depth", 24);
    float fps = xml.readFloat(xpath + "/resolution/@fps", 25.00F);
    int index = xml.readInt(xpath + "/resolution/@index", -1);
    return new VideoMode(width, height, depth, fps, index);
  }
}
