/*
 * Lists what a camera offers: calibration over the whole view or from a chosen point, the four GL
 * extractor stages, the three shader passes with their source and result textures, video mode,
 * running and flipped state, grid refresh, and saving or loading settings as XML.
 */
package dk.quanenor.bullseyelite.domain;

import dk.quanenor.bullseyelite.domain.config.Grid;
import dk.quanenor.bullseyelite.ui.ViewCallback;
import dk.quanenor.gl.Extractor;
import dk.quanenor.render.ShaderPass;
import dk.quanenor.render.Texture;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.awt.geom.Point2D;

/**
 * Contract for a tracked camera: calibration, GL extractor stages and render steps, video mode,
 * running and flipped state, and persistence of settings to XML.
 */
public interface Camera {
  public abstract void calibrate(Sink progress);

  public abstract void calibrateAt(Sink progress, Point2D mp);

  public abstract Extractor getRawStage();

  public abstract Extractor getDebugStage();

  public abstract Extractor getOutputStage();

  public abstract Extractor getTextureStage();

  public abstract Texture getSourceTexture();

   public abstract ShaderPass getResultPipeline();

  public abstract ShaderPass getPreviewPipeline();

  public abstract ShaderPass getUndistortPipeline();

  public abstract Texture getResultTexture();

  /**
   * Returns a raw Iterable, so this contract does not fix the element type.
   */
  public abstract Iterable getMarkers();
  public abstract VideoMode getVideoMode();
  public abstract boolean getRunning();
  public abstract boolean isFlipped();
  public abstract void setRunning(boolean value);
  public abstract void setFlipped(boolean value);
  public abstract void attachUi(ViewCallback callback);
  public abstract void setVideoMode(VideoMode mode);
  public abstract Grid getGrid();

  void refreshGrid();
  void writeSettings(XmlWriter xml);
  void readSettings(XmlReader xml);
 
  /**
   * In CameraBase, both requests only set a flag. The red or green fill is applied on the next
   * process call.
   */
  public abstract void requestLimitTexture();
  public abstract void requestPassthrough();

  /**
   * CameraBase calls this listener from setRunning.
   */
  public abstract void setListener(Listener listener);
  public abstract void reset ();

  public abstract void setupPipeline();
}
