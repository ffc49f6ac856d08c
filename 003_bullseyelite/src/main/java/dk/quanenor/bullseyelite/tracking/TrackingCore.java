/*
 * Singleton core that owns the tracker, post-processor and camera list, and loads and saves their
 * XML configuration. It also runs a daemon loop that drives tracking and feeds each tag buffer to
 * the post-processor. getInstance builds the singleton, lists cameras, uploads tracker buffers and
 * reads configPath. start launches the loop once; shutdown stops it, shuts the tracker down,
 * releases buffers and exits the JVM. The loop keeps a per-window frame count and peak processing
 * time for getFps and getMaxProcessMillis.
 */
package dk.quanenor.bullseyelite.tracking;

import dk.quanenor.dynamiclibs.DynamicLibs;
import dk.quanenor.dynamiclibs.libraries.JoglLibrary;
import dk.quanenor.dynamiclibs.libraries.CaviGrabberLibrary;
import dk.quanenor.dynamiclibs.libraries.UeyeLibrary;
import dk.quanenor.buffermanager.BufferManager;
import dk.quanenor.bullseyegenerator.GeneratorSettings;
import dk.quanenor.bullseyelite.BullseyeTracker;
import dk.quanenor.bullseyelite.domain.Camera;
import dk.quanenor.bullseyelite.domain.PostProcessor;
import dk.quanenor.bullseyelite.domain.StaticImageSource;
import dk.quanenor.bullseyelite.domain.dshow.CaviGrabber;
import dk.quanenor.bullseyelite.domain.dshow.GrabberCamera;
import dk.quanenor.bullseyelite.domain.mjpeg.MJPEGWebStream;
import dk.quanenor.bullseyelite.domain.ueye.UEyeCamera;
import dk.quanenor.bullseyelite.ui.MainUIFrame;
import dk.quanenor.bullseyelite.ui.TaskProgressDialog;
import dk.quanenor.bullseyelite.ui.preview.OverlayRenderer;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.awt.IllegalComponentStateException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.jogamp.opengl.GLProfile;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class TrackingCore implements Runnable {

    private static TrackingCore instance;
    /**
     * Path of the XML configuration that getInstance and reloadConfiguration read; it must be set
     * before the first getInstance call.
     */
    public static String configPath;

    private final BullseyeTracker tracker;
    private final List cameras;
    private MainUIFrame frame;
    private final PostProcessor postProcessor;
    /**
     * The initializer applies only to started; the constructor sets keepRunning and processing to
     * true. All three are volatile because other threads set what the core thread reads.
     */
    private volatile boolean keepRunning, processing, started = false;
    private Thread thread;
    /**
     * frameCount and maxProcessNanos grow within the current measuring window; lastFrameCount and
     * lastMaxProcessNanos keep the values of the last closed window for the getters.
     */
    private long frameCount, lastFrameCount, windowStartMillis, frameStartNanos, maxProcessNanos, lastMaxProcessNanos;

    private TrackingCore() {
        processing = true;
        // A failure to load the JOGL native library is only printed; construction continues with
        // GLProfile.initSingleton.
        try {
            DynamicLibs.loadLibrary(new JoglLibrary(), "./libcache");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        GLProfile.initSingleton();

        keepRunning = true;
        cameras = new ArrayList();
        tracker = new BullseyeTracker();
        tracker.addListener(new OverlayRenderer());
        postProcessor = new PostProcessor();
        // A windowStartMillis of 0 makes the first loop iteration close a window at once, so
        // getFps reports 0 until a full window has passed.
        lastFrameCount = frameCount = windowStartMillis = 0;
    }

    public final BullseyeTracker getTracker() {
        return tracker;
    }

    public final void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * Order is tracker, post-processor, then each camera, so cameras must be listed first. Parse,
     * I/O and argument errors are printed and stop the load at that point;
     * XPathExpressionException reaches the caller.
     */
    private void loadConfiguration(File file) throws XPathExpressionException {
        try {
            XmlReader xmle = new XmlReader(file);
            tracker.readXml(xmle);
            postProcessor.load(xmle);
            for (Camera camera : (List<Camera>) cameras) {
                camera.readSettings(xmle);
            }
        } catch (ParserConfigurationException | IOException | SAXException | IllegalArgumentException e) {
            System.out.println("Unable to load old configuration: " + e);
        }
    }

    public final void saveConfiguration(File file, TaskProgressDialog progressDialog) throws IOException {
        // Progress steps are tracker, post-processor, each camera and the final close; with 3
        // cameras total is 6 and reports go 1/6 through 6/6.
        final float total = 2 + cameras.size() + 1;
        int i = 0;
            // Writes a bullseye root holding tracker settings, post-processor settings and a
            // cameras element with one entry per camera.
            XmlWriter xmlw = new XmlWriter(file);
            xmlw.writeLine("<bullseye>");
            xmlw.indent();
            {
                    System.out.println("Tracker");
                tracker.writeXml(xmlw);
                progressDialog.onValue(++i / total);
                    System.out.println("Post Process");
                postProcessor.save(xmlw);
                progressDialog.onValue(++i / total);
                xmlw.writeLine("<cameras>");
                xmlw.indent();
                {
                    for (Camera camera : (List<Camera>) cameras) {
                            System.out.println("Camera: " + camera);
                        camera.writeSettings(xmlw);
                        progressDialog.onValue(++i / total);
                    }
                }
                xmlw.unindent();
                xmlw.writeLine("</cameras>");
            }
            xmlw.unindent();
            xmlw.writeLine("</bullseye>");
            xmlw.close();
            // The last report reaches 1.0 only after the file is closed.
            progressDialog.onValue(++i / total);
    }

    public final PostProcessor getPostProcessor() {
        return postProcessor;
    }

    public final List getCameras() {
        return cameras;
    }

    public static synchronized TrackingCore getInstance() {
        // Synchronized so concurrent first calls build one instance. Cameras are listed and
        // registered with the tracker before uploadBuffers and before the configuration is read.
        if (instance == null) {
            instance = new TrackingCore();
            instance.loadCameras();
            instance.tracker.uploadBuffers();
            try {
                instance.loadConfiguration(new File(configPath));
            } catch (XPathExpressionException ex) {
                Logger.getLogger(TrackingCore.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return instance;
    }

    public final void start() {
        // Runs once; later calls do nothing, even after the loop has ended.
        if (!started) {
            started = true;
            thread = new Thread(this);
            thread.setName("CoreTrackingThread");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Blocks until the core loop has ended.
     */
    public final void join() throws InterruptedException {
        // thread is set only by start, so start must have run first.
        thread.join();
    }

    /**
     * While processing is off, the loop polls every 10 ms. Any exception, including an interrupt
     * during the sleep, ends the loop for good, and start will not restart it because started
     * stays true.
     */
    @Override
    public void run() {
        try {
            while (keepRunning) {
                if (processing) {
                    tracker.rebuildRenderList();
                    tracker.runTrackers();
                    // Only fetching the tag buffer and submitting it are timed; the tracker steps
                    // above fall outside the span.
                    frameStartNanos = System.nanoTime();
                    {
                        ByteBuffer pixelBuffer = tracker.getTagBuffer();
                        postProcessor.submitFrame(pixelBuffer);
                    }
                    maxProcessNanos = Math.max(System.nanoTime() - frameStartNanos, maxProcessNanos);
                    // A window closes after more than 1234 ms, checked once per frame, so it can
                    // run longer; the frame that closes a window is counted in the new one.
                    if (System.currentTimeMillis() > windowStartMillis + 1234) {
                        lastMaxProcessNanos = maxProcessNanos;
                        lastFrameCount = frameCount;
                        frameCount = 0;
                        maxProcessNanos = 0;
                        windowStartMillis = System.currentTimeMillis();
                    }
                    frameCount++;
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (Exception e) {
            System.out.println("Thread stopped...");
            e.printStackTrace();
        }
    }

    /**
     * The watchdog starts first, so the process still exits if a step below hangs. Dimming falls
     * back to hiding the frame where opacity is not supported. start must have run, because
     * thread is used below.
     */
    public final void shutdown() {
        System.out.println("Shutting down..");
        new Thread(new ShutdownTimer(this)).start();
        try {
            if (frame != null) {
                frame.setOpacity(0.2f);
            }
        } catch (UnsupportedOperationException | IllegalComponentStateException ex) {
            if (frame != null) {
                frame.setVisible(false);
            }
        }
        // Clearing the flag ends a processing loop after its current iteration; the interrupt
        // throws out of a 10 ms sleep when processing is off.
        keepRunning = false;
        {
            try {
                thread.interrupt();
                // Waiting for the loop to exit keeps the tracker from being shut down while run
                // still uses it.
                thread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        System.out.println("Core thread is down");
        tracker.shutdown();
        System.out.println("Tracker is down, nothing left to do, exitting beautifully");
        BufferManager.releaseAll();
        // Exit status 0 here ends the process before the watchdog reaches its exit with -1.
        System.exit(0);
    }

    public final void setFrame(MainUIFrame frame) {
        this.frame = frame;
    }

    public final void reloadConfiguration() {
        // Holds the tracker's monitor across the rebuild. Each camera is reset, the list is
        // rebuilt, and only camera settings are reread; tracker and post-processor settings stay
        // as they are.
        synchronized (tracker) {
            // reset existing cameras
            for (Camera cam : (List<Camera>) cameras) {
                cam.reset();
            }
            cameras.clear();
            loadCameras();
            // reload configuration
            try {
                XmlReader xmle = new XmlReader(new File(configPath));
                for (Camera camera : (List<Camera>) cameras) {
                    camera.readSettings(xmle);
                }
            } catch (ParserConfigurationException | IOException | SAXException | XPathExpressionException ex) {
                Logger.getLogger(TrackingCore.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void loadCameras() {
        // cameras
        cameras.addAll(StaticImageSource.listCameras());
        cameras.addAll(MJPEGWebStream.listCameras());
        if (GeneratorSettings.isAvailable()) {
            try {
                DynamicLibs.loadLibrary(new UeyeLibrary(), "./libcache");
                cameras.addAll(UEyeCamera.listCameras());
            } catch (Throwable ueyeE) {
                System.out.println("Error while loading uEye cameras: " + ueyeE);
            }

            // DirectShow cameras
            try {
                DynamicLibs.loadLibrary(new CaviGrabberLibrary(), "./libcache");
                CaviGrabber.initLibrary();
                cameras.addAll(GrabberCamera.listCameras());
            } catch (Throwable dshowE) {
                System.out.println("Error while loading Directshow cameras: " + dshowE);
            }
        }

        // register all cameras with the tracker
        for (Camera camera : (List<Camera>) cameras) {
            tracker.addTrackable(camera);
        }
    }

    public final float getFps() {
        // Divides the last window's count by the nominal 1.234 s; 74 frames give about 60 fps.
        return lastFrameCount / 1.234f;
    }

    public final float getMaxProcessMillis() {
        // Converts nanoseconds to milliseconds: 2,500,000 ns gives 2.5.
        return lastMaxProcessNanos / 1000000.0f;
    }
}
