/*
 * Drives a camera's GPU texture graph and grid calibration, on top of subclasses that supply an id
 * and extra settings. The constructor wires redirecting textures into four extractor stages and
 * three shader passes, all with empty targets. Later, process fills those targets, applies pending
 * red or green fills and swaps the ping-pong pairs on every call; it runs through the task from
 * getUpdateTask. Calibration grabs a frame from the texture stage, builds the shared grid and
 * writes a debug PNG. setupPipeline and refreshGrid upload that grid into the result texture.
 * writeSettings and readSettings persist the running state, the flipped state, a limit-texture
 * file and the grid under the camera's escaped id.
 */
package dk.quanenor.bullseyelite.domain;

import dk.quanenor.buffermanager.BufferManager;
import dk.quanenor.bullseyelite.TrackerListener;
import dk.quanenor.bullseyelite.domain.config.Grid;
import dk.quanenor.bullseyelite.domain.config.GridDetector;
import dk.quanenor.bullseyelite.domain.config.GridPoint;
import dk.quanenor.bullseyelite.domain.config.TargetGrid;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.render.UploadMode;
import dk.quanenor.gl.Extractor;
import dk.quanenor.render.RenderException;
import dk.quanenor.render.ShaderPass;
import dk.quanenor.render.RedirectTexture;
import dk.quanenor.render.RenderTexture;
import dk.quanenor.render.Texture;
import dk.quanenor.gl.filters.ClearColorSpec;
import dk.quanenor.gl.filters.ColorConverter;
import dk.quanenor.gl.filters.ColorFormat;
import dk.quanenor.gl.filters.Sampler;
import dk.quanenor.gl.filters.ThresholdFilter;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class CameraBase implements Camera, TrackerListener {
  /**
   * One grid instance is shared by calibration, upload and XML persistence. It is reset and
   * refilled in place, never replaced.
   */
  private final Grid grid;
  private RedirectTexture sourceTexture;
  protected RedirectTexture cameraBuffer;
  private RedirectTexture resultTexture;
  private RedirectTexture firstTexture;
  private RedirectTexture secondTexture;
  protected Extractor rawStage;
  protected Extractor textureStage;
  protected Extractor outputStage;
  protected Extractor debugStage;
  private boolean flipped = false;
  private final ShaderPass previewPipeline;
  private final ShaderPass resultPipeline;
  private boolean running;
  private Listener listener;
  private File tempFile = null;
  private final Sampler shaderProgram;
  /**
   * These two get targets only in process, sized and formatted like cameraBuffer, and process
   * swaps their targets on every call.
   */
  private final RedirectTexture pingTexture;
  private final RedirectTexture pongTexture;
  private final ShaderPass undistortPipeline;
  private final ThresholdFilter undistortFilter;
  /**
   * Starts true and is set again by updateTextures. process clears it only once cameraBuffer has a
   * target and ping and pong have been reallocated.
   */
  private boolean needsUpdate = true;
  /**
   * While true, the next process call rebuilds cameraBuffer and sourceTexture from getVideoMode
   * and reruns setupPipeline. It is set back to false once that is done.
   */
  public boolean needsSetup = true;
  private final ColorConverter colorConverter;
  /**
   * Created on first use by getUpdateTask and reused afterwards.
   */
  private Callable updateTask;
  /**
   * process consumes both flags. If both are set in one call, green is uploaded first and red
   * last, so red is what stays in the textures.
   */
  private boolean passthroughPending = false;
  private boolean errorPending = false;
  /**
   * The fill images are cached and rebuilt only when the video mode's width or height changes.
   */
  private BufferedImage redImage;
  private BufferedImage greenImage;

  /**
   * Every RedirectTexture starts with a null target, so no stage or pass has storage until process
   * and setupPipeline run. All four stages and the undistort and result passes start disabled.
   */
  public CameraBase() {
    this.cameraBuffer = new RedirectTexture(null);
    this.sourceTexture = new RedirectTexture(null);
    this.resultTexture = new RedirectTexture(null);
    this.firstTexture = new RedirectTexture(null);
    this.secondTexture = new RedirectTexture(null);
    this.pongTexture = new RedirectTexture(null);
    this.pingTexture = new RedirectTexture(null);
    this.rawStage = new Extractor(cameraBuffer, 0x0002);
    this.rawStage.setEnabled(false);
    this.textureStage = new Extractor(sourceTexture, 0x0002);
    // The texture stage clears to opaque white.
    this.textureStage.setClearColor(new ClearColorSpec(ColorFormat.DEFAULT, 1F, 1F, 1F, 1F));
    this.textureStage.setReadFormat(0x1907 /* GL_RGB */);
    this.textureStage.setEnabled(false);

    this.outputStage = new Extractor(resultTexture, 0x0002);
    this.outputStage.setEnabled(false);

    this.debugStage = new Extractor(firstTexture, 0x0002);
    this.debugStage.setEnabled(false);

    undistortFilter = new ThresholdFilter(0.2f);

    // The undistort pass reads cameraBuffer and pingTexture and renders into pongTexture. Because
    // process swaps ping and pong, the texture written in one frame is read as pingTexture in the
    // next.
    undistortPipeline = new ShaderPass(undistortFilter, pongTexture, new Texture[] {cameraBuffer, pingTexture});
    undistortPipeline.setEnabled(false);

    colorConverter = new ColorConverter(false);
    // The result pass uses the same feedback scheme: firstTexture is its output and secondTexture,
    // after the swap, holds what it wrote before. pongTexture supplies the undistort output.
    resultPipeline = new ShaderPass(colorConverter, firstTexture, new Texture[] {pongTexture, secondTexture});
    resultPipeline.setEnabled(false);

    // flipped is still false here; setFlipped keeps the flag and the sampler in step afterwards.
    shaderProgram = new Sampler(flipped);
    // The preview pass combines the camera image and firstTexture into sourceTexture, which
    // textureStage reads back for calibration.
    previewPipeline = new ShaderPass(shaderProgram, sourceTexture, new Texture[] {cameraBuffer, firstTexture});

    grid = new Grid();
    tempFile = null;

    needsUpdate = true;
  }

  @Override
  public final Grid getGrid() {
    return this.grid;
  }

  @Override
  public final Texture getResultTexture() {
    return this.resultTexture;
  }

  @Override
  public final boolean isFlipped() {
    return flipped;
  }

  public final Texture getCameraBuffer() {
    return this.cameraBuffer;
  }

  @Override
  public final Texture getSourceTexture() {
    return this.sourceTexture;
  }

  @Override
  public final Extractor getRawStage() {
    return this.rawStage;
  }

  @Override
  public final Extractor getTextureStage() {
    return this.textureStage;
  }

  /**
   * Blocks until the texture stage yields a fresh frame, then grows the grid on it and writes
   * calibrationDebug.png to the working directory. If getImage never returns an image, this never
   * returns.
   */
  @Override
  public final void calibrate(Sink progress) {
    BufferedImage capture = null;
    boolean oldActive = textureStage.isActive();
    int oldX = textureStage.getOffsetX();
    int oldY = textureStage.getOffsetY();
    // The stage's offset and active flag are saved here and put back once a frame has been
    // captured.
    textureStage.setOffset(-1, -1);
    textureStage.invalidate();
    boolean onlyOnce = true;

    // Interrupts and render errors are swallowed and polling repeats every 100 ms. The first
    // non-null image is dropped, so at least two successful reads are needed.
    while (capture == null) {
      try {
        Thread.sleep(100);
        capture = textureStage.getImage();
        if (capture != null) {
          if (onlyOnce) {
            onlyOnce = false;
            capture = null; // discard previous image
          }
        }
      } catch (InterruptedException ex) {
      } catch (RenderException ex) {
      }
    }

    textureStage.setEnabled(oldActive);
    textureStage.setOffset(oldX, oldY);

    GridDetector detector = new GridDetector();

    // Unlike calibrateAt, the grid is not reset first, so growGrid works on whatever points it
    // already holds.
    detector.growGrid(grid, capture, progress);
    progress.onValue(1F);
    // The debug image copies the capture, draws every neighbour link in dark grey, then dots each
    // point: red with exactly four neighbours, white otherwise.
    BufferedImage tempImage = new BufferedImage(capture.getWidth(), capture.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
    Graphics2D graphics = tempImage.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    graphics.drawImage(capture, 0, 0, null);

    for (GridPoint point : grid.getPoints()) {
      for (GridPoint n : point.getNeighbours()) {
        Line2D line = new Line2D.Double(point.getPixelX(), point.getPixelY(), n.getPixelX(), n.getPixelY());
        graphics.setColor(Color.DARK_GRAY);
        graphics.draw(line);
      }
    }

    for (GridPoint point : grid.getPoints()) {
      Color c = Color.red;

      if (point.getNeighbours().size() != 4) {
        c = Color.WHITE;
      }

      drawMarker(point.getPixelX(), point.getPixelY(), c, graphics);
    }

    try {
      // This is a relative path, so the file lands in the working directory and is overwritten on
      // each calibration.
      ImageIO.write(tempImage, "png", new File("calibrationDebug.png"));
    } catch (IOException ex) {
      Logger.getLogger(CameraBase.class.getName()).log(Level.SEVERE, null, ex);
    }

    progress.process();
  }

  @Override
  public final void calibrateAt(Sink progress, Point2D mp) {
    GridDetector detector = new GridDetector();
    progress.onValue(0F);
    progress.attach(detector);
    grid.reset();
    progress.onValue(0.02f);

    boolean oldActive = textureStage.isActive();
    int oldX = textureStage.getOffsetX();
    int oldY = textureStage.getOffsetY();
    textureStage.setOffset(-1, -1);
    textureStage.invalidate();

    BufferedImage capture = null;
    boolean onlyOnce = true;

    while (capture == null) {
      try {
        Thread.sleep(100);
        capture = textureStage.getImage();
        if (capture != null) {
          if (onlyOnce) {
            onlyOnce = false;
            capture = null; // discard previous image
          }
        }
      } catch (InterruptedException ex) {
      } catch (RenderException ex) {
      }
    }

    textureStage.setEnabled(oldActive);
    textureStage.setOffset(oldX, oldY);

    List<GridPoint> points = detector.findGridPoints(capture, progress, 0.02f, 0.10f, mp);

    for (GridPoint pt : points) {
      grid.addPoint(pt);
    }

    detector.buildGrid(grid, progress, 0.11f, 1f);
    // Here progress.process runs before the debug image is written, the reverse of calibrate.
    // Points without four neighbours are drawn pink.
    progress.process();

    BufferedImage tempImage = new BufferedImage(capture.getWidth(), capture.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
    Graphics2D graphics = tempImage.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    graphics.drawImage(capture, 0, 0, null);

    for (GridPoint point : grid.getPoints()) {
      for (GridPoint n : point.getNeighbours()) {
        Line2D line = new Line2D.Double(point.getPixelX(), point.getPixelY(), n.getPixelX(), n.getPixelY());
        graphics.setColor(Color.DARK_GRAY);
        graphics.draw(line);
      }
    }

    for (GridPoint point : grid.getPoints()) {
      Color c = Color.red;

      if (point.getNeighbours().size() != 4) {
        c = Color.PINK;
      }

      drawMarker(point.getPixelX(), point.getPixelY(), c, graphics);
    }

    try {
      ImageIO.write(tempImage, "png", new File("calibrationDebug.png"));
    } catch (IOException ex) {
      Logger.getLogger(CameraBase.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Fills a circle two pixels across centred on the point; for example, centre (10,5) gives bounds
   * (9,4) to (11,6).
   */
  private static void drawMarker(double centerX, double centerY, Color color, Graphics2D graphics) {
    Ellipse2D marker = new Ellipse2D.Double(centerX - 1, centerY - 1, 2, 2);
    graphics.setColor(color);
    graphics.fill(marker);
  }

  @Override
  public final void setFlipped(boolean value) {
    this.flipped = value;
    shaderProgram.setFlipped(value);
  }

  @Override
  public final boolean getRunning() {
    return this.running;
  }

  public synchronized void process() {
    // The pending fills run first because updateTextures sets needsUpdate, which lets the block
    // below rebuild ping and pong in the same call.
    if (passthroughPending) {
      fillGreen();
      passthroughPending = false;
    }

    if (errorPending) {
      fillRed();
      errorPending = false;
    }

    if (needsUpdate) {
      Texture image = cameraBuffer.getTarget();

      // On the first call, cameraBuffer has no target yet, so this block waits. The needsSetup
      // block below creates that target, and the next call allocates ping and pong.
      if (image != null) {
        RenderTexture img = new RenderTexture(cameraBuffer.getWidth(), cameraBuffer.getHeight());
        img.setInternalFormat(cameraBuffer.getInternalFormat());
        img.setPixelFormat(cameraBuffer.getPixelFormat());
        // Each replaced texture is handed to the tracker's release before the redirect is
        // repointed. The same pattern follows every target replacement in this class.
        TrackingCore.getInstance().getTracker().release(pingTexture.getTarget());
        pingTexture.setTarget(img);


        img = new RenderTexture(cameraBuffer.getWidth(), cameraBuffer.getHeight());
        img.setInternalFormat(cameraBuffer.getInternalFormat());
        img.setPixelFormat(cameraBuffer.getPixelFormat());
        TrackingCore.getInstance().getTracker().release(pongTexture.getTarget());
        pongTexture.setTarget(img);

        // Registration with the tracker happens only once a real buffer exists, and is repeated on
        // each rebuild.
        TrackingCore.getInstance().getTracker().addListener(this);

        // The result pass stays off until isActive next copies a camera buffer into ping and pong
        // and mirrors the undistort pass's enabled state.
        resultPipeline.setEnabled(false);
        needsUpdate = false;
      }
    }

    // swap the front and back images of both texture pairs
    Texture temp = firstTexture.getTarget();
    firstTexture.setTarget(secondTexture.getTarget());
    secondTexture.setTarget(temp);

    temp = pongTexture.getTarget();
    pongTexture.setTarget(pingTexture.getTarget());
    pingTexture.setTarget(temp);


    if (needsSetup) {
      // Texture size comes from getVideoMode, with PBO uploads. Depth picks the GL format: 8 gives
      // a single luminance channel, 32 gives RGBA with 4 channels. Any other depth leaves both the
      // format and rawStage's channel count untouched.
      RenderTexture img = new RenderTexture(getVideoMode().getWidth(), getVideoMode().getHeight());
      img.setUploadMode(UploadMode.PBO);

      switch (getVideoMode().getDepth()) {
        case 8:
          img.setInternalFormat(0x1909 /* GL_LUMINANCE */);
          img.setPixelFormat(0x1909 /* GL_LUMINANCE */);
          this.rawStage.setChannels(1);
          break;
        case 16:
          img.setInternalFormat(0x190A /* GL_LUMINANCE_ALPHA */);
          img.setPixelFormat(0x190A /* GL_LUMINANCE_ALPHA */);
          this.rawStage.setChannels(2);
          break;
        case 24:
          img.setInternalFormat(0x1907 /* GL_RGB */);
          img.setPixelFormat(0x80E0 /* GL_BGR */ );
          this.rawStage.setChannels(2);
          break;
        case 32:
          img.setInternalFormat(0x1908 /* GL_RGBA */);
          img.setPixelFormat(0x1908 /* GL_RGBA */);
          this.rawStage.setChannels(4);
          break;
      }


      TrackingCore.getInstance().getTracker().release(cameraBuffer.getTarget());
      cameraBuffer.setTarget(img);

      // sourceTexture is a luminance target of the same size, clamped to edge, for the preview
      // pass to render into.
      img = new RenderTexture(getVideoMode().getWidth(), getVideoMode().getHeight());
      img.setInternalFormat(0x1909 /* GL_LUMINANCE */);
      img.setWrapMode(0x812F /* GL_CLAMP_TO_EDGE */);
      TrackingCore.getInstance().getTracker().release(sourceTexture.getTarget());
      sourceTexture.setTarget(img);
      // Rebuilding the result texture here keeps it in step with each setup, and the stages are
      // invalidated afterwards.
      setupPipeline();

      rawStage.invalidate();
      textureStage.invalidate();
      debugStage.invalidate();
      needsSetup = false;
    }
  }

  /**
   * Each call of the returned task runs process on this camera.
   */
  public final Callable getUpdateTask() {
    if (updateTask == null) {
      updateTask = new UpdateTask(this);
    }

    return updateTask;
  }

  @Override
  public void setRunning(boolean running) {
    this.running = running;
    if (listener != null) {
      listener.onChange();
    }

    synchronized (this) {
      notifyAll();
    }
  }

  @Override
  public final void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public final ShaderPass getResultPipeline() {
    return this.resultPipeline;
  }

  @Override
  public final ShaderPass getPreviewPipeline() {
    return this.previewPipeline;
  }

  /**
   * The buffer is handed to BufferManager.release right after upload and must not be kept.
   */
  private void uploadGridBuffer() {
    TargetGrid targetGrid = TrackingCore.getInstance().getTracker().getTargetGrid();
    FloatBuffer buffer = targetGrid.toFloatBuffer(this.grid);
    resultTexture.uploadBuffer(buffer);
    BufferManager.release(buffer);
  }

  @Override
  public final void setupPipeline() {
    TargetGrid targetGrid = TrackingCore.getInstance().getTracker().getTargetGrid();
    RenderTexture image = new RenderTexture(targetGrid.getMatrixWidth(), targetGrid.getMatrixHeight());

    image.setWrapMode(0x812D /* GL_CLAMP_TO_BORDER */);
    image.setBorderColor(0F, 0F, 1F, 0F);
    image.setFilter(0x2601 /* GL_LINEAR */);
    image.setInternalFormat(0x8815 /* GL_RGB32F */);
    image.setPixelFormat(0x1907 /* GL_RGB */);
    image.setDataType(0x1406 /* GL_FLOAT */);
    TrackingCore.getInstance().getTracker().release(resultTexture.getTarget());
    resultTexture.setTarget(image);
    outputStage.invalidate();

    grid.rebuildIndex();
    uploadGridBuffer();
  }

  @Override
  public final void refreshGrid() {
    uploadGridBuffer();
  }

  @Override
  public final ShaderPass getUndistortPipeline() {
    return this.undistortPipeline;
  }

  @Override
  public final Extractor getOutputStage() {
    return outputStage;
  }

  @Override
  public final Extractor getDebugStage() {
    return debugStage;
  }

  @Override
  public final synchronized void requestLimitTexture() {
    errorPending = true;
  }

  /**
   * Uploads a red frame the size of the current video mode into both feedback textures.
   */
  private synchronized void fillRed() {
    VideoMode dimension = getVideoMode();

    if (redImage == null || redImage.getWidth() != dimension.getWidth() || redImage.getHeight() != dimension.getHeight()) {
      redImage = new BufferedImage(dimension.getWidth(), dimension.getHeight(), BufferedImage.TYPE_3BYTE_BGR);

      for (int x = 0; x < redImage.getWidth(); x++) {
        for (int y = 0; y < redImage.getHeight(); y++) {
          // Pixels are set one at a time; at 640x480 that is 307200 setRGB calls, paid only when
          // the size changes.
          redImage.setRGB(x, y, 0x00FF0000);
        }
      }
    }

    updateTextures(redImage);
  }

  @Override
  public final void requestPassthrough() {
    passthroughPending = true;
  }

  private synchronized void fillGreen() {
    VideoMode dimension = getVideoMode();

    if (greenImage == null || greenImage.getWidth() != dimension.getWidth() || greenImage.getHeight() != dimension.getHeight()) {
      greenImage = new BufferedImage(dimension.getWidth(), dimension.getHeight(), BufferedImage.TYPE_3BYTE_BGR);

      for (int x = 0; x < greenImage.getWidth(); x++) {
        for (int y = 0; y < greenImage.getHeight(); y++) {
          greenImage.setRGB(x, y, 0x0000FF00);
        }
      }
    }

    updateTextures(greenImage);
  }

  /**
   * firstTexture and secondTexture are reallocated only when they are empty or a different size;
   * then both receive the same image. Setting needsUpdate makes the next process call rebuild ping
   * and pong.
   */
  private void updateTextures(BufferedImage textureImage) {
    if (firstTexture.getTarget() == null || firstTexture.getWidth() != textureImage.getWidth() || firstTexture.getHeight() != textureImage.getHeight()) {

      RenderTexture image = new RenderTexture(textureImage, false);
      image.setInternalFormat(0x1907 /* GL_RGB */);
      TrackingCore.getInstance().getTracker().release(firstTexture.getTarget());
      firstTexture.setTarget(image);
    }

    if (secondTexture.getTarget() == null || secondTexture.getWidth() != textureImage.getWidth() || secondTexture.getHeight() != textureImage.getHeight()) {
      RenderTexture image = new RenderTexture(textureImage, false);
      image.setInternalFormat(0x1907 /* GL_RGB */);
      TrackingCore.getInstance().getTracker().release(secondTexture.getTarget());
      secondTexture.setTarget(image);
    }

    firstTexture.uploadImage(textureImage, false);
    secondTexture.uploadImage(textureImage, false);
    needsUpdate = true;
  }

  /**
   * Enables debugStage and polls every millisecond until its pending index is not -1, then reads
   * that image. Any Throwable is printed and polling continues, so a stage that never yields keeps
   * this looping.
   */
  private void writeLimitTexture(XmlWriter xml) {
    int oldY = debugStage.getOffsetY();
    int oldX = debugStage.getOffsetX();
    boolean oldActive = debugStage.isActive();
    debugStage.setOffset(-1, -1);
    debugStage.setEnabled(true);
    BufferedImage capture = null;

    while (true) {
      try {
        if (debugStage.getPendingIndex() != -1) {
          capture = debugStage.getImage();
          break;
        }

        Thread.sleep(1);
      } catch (Throwable ex) {
        System.out.println(ex + "");
      }
    }

    try {
      // A new contrast_*.png is created in the working directory and its absolute path is written.
      // The previous file is deleted only after that succeeds, so an IOException keeps the old
      // file and tempFile.
      File file = File.createTempFile("contrast_", ".png", new File("."));
      ImageIO.write(capture, "png", file);
      xml.write("<limit_texture file=\"" + file.getAbsolutePath() + "\" />");

      if (tempFile != null) {
        if (tempFile.exists()) {
          tempFile.delete();
        }
      }

      tempFile = file;
    } catch (IOException ex) {
      Logger.getLogger(CameraBase.class.getName()).log(Level.SEVERE, null, ex);
    }

    // The debug stage's offset and active flag are restored whether or not saving succeeded.
    debugStage.setOffset(oldX, oldY);
    debugStage.setEnabled(oldActive);
  }

  @Override
  public final boolean isActive() {
    ByteBuffer buffer = cameraBuffer.getBuffer();
    buffer.mark();
    pingTexture.uploadBuffer(buffer);
    buffer.reset();
    pongTexture.uploadBuffer(buffer);
    BufferManager.release(buffer);
    resultPipeline.setEnabled(undistortPipeline.getEnabled());
    return false;
  }

  @Override
  public final void onTrackingEvent(Bundle bundle) {
  }

  /**
   * A pending passthrough is applied first so the saved limit texture shows it. The enabled
   * attribute holds running and flipped holds the flipped flag.
   */
  @Override
  public final void writeSettings(XmlWriter xml) {
    if (passthroughPending) {
      fillGreen();
      passthroughPending = false;
    }

    String id = getCameraId();
    // Ampersand is escaped first so the entities added after it are not escaped again. For
    // example, a<b becomes a&lt;b, whereas escaping & last would turn it into a&amp;lt;b.
    id = id.replaceAll("&", "&amp;");
    id = id.replaceAll("\"", "&quot;");
    id = id.replaceAll("'", "&apos;");
    id = id.replaceAll("<", "&lt;");
    id = id.replaceAll(">", "&gt;");

    // The element holds the camera attributes, then the subclass settings, then limit_texture,
    // then the grid, in that order.
    xml.write("<camera id=\"" + id + "\" enabled=\"" + running + "\" flipped=\"" + flipped + "\" >");
    xml.indent();
    writeExtraSettings(xml);
    writeLimitTexture(xml);
    grid.writeXml(xml);
    xml.outdent();
    xml.write("</camera>");
  }

  /**
   * Must not return null, since both settings methods call replaceAll on the result.
   */
  protected abstract String getCameraId();

  protected abstract void writeExtraSettings(XmlWriter xml);

  @Override
  public final void readSettings(XmlReader xml) {
    String id = getCameraId();
    id = id.replaceAll("&", "&amp;");
    id = id.replaceAll("\"", "&quot;");
    id = id.replaceAll("'", "&apos;");
    id = id.replaceAll("<", "&lt;");
    id = id.replaceAll(">", "&gt;");

    String xpath = "/bullseye/cameras/camera[@id=\"" + id + "\"]";
    System.out.println(xpath + "");
    Node node = xml.selectNode(xpath);

    if (node != null) {
      System.out.println("Found settings for: [" + id + "]");
      // Mirrors writeSettings: enabled maps to running, flipped to the flipped flag; both default
      // to false.
      setRunning(xml.readBoolean(xpath + "/@enabled", false));
      setFlipped(xml.readBoolean(xpath + "/@flipped", false));

      readExtraSettings(xml, xpath);
      node = xml.selectNode(xpath);

      try {
        // A camera saved without a limit texture keeps the passthrough it asked for.
        if (node instanceof Element && ((Element) node).getElementsByTagName("limit_texture").getLength() > 0) {
          Element root = (Element) node;
          Element elm = (Element) root.getElementsByTagName("limit_texture").item(0);
          String path = elm.getAttribute("file");
          tempFile = new File(path);
          // The image goes through updateTextures, so the next process call rebuilds ping and pong
          // from it.
          updateTextures(ImageIO.read(tempFile));
          // The limit texture read replaces the passthrough the constructor asked for.
          passthroughPending = false;
        }
      } catch (IOException ex) {
        System.out.println("Error reading limit texture: " + tempFile + " switching to passthrough");
        // If reading fails, the green passthrough is queued instead.
        requestPassthrough();
      }

      // The grid is loaded last, whatever happened with the limit texture.
      grid.loadXml(xml, xpath);
    }
  }

  /**
   * Receives this camera's XPath, so a subclass can read its own attributes relative to it.
   */
  protected abstract void readExtraSettings(XmlReader xml, String xpath);
}
