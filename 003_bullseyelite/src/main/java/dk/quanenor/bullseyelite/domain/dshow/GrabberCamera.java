/*
 * Adapts a native capture device to the CameraBase pipeline. listCameras enumerates devices,
 * caches one instance per index-and-name key and drops keys that are no longer reported. Frames
 * from the grabber callback reach onFrame, directly or through a FrameQueue for MJPEG. onFrame
 * keeps only the newest buffer, and process() waits on the same monitor, uploads that buffer and
 * releases it. A mode change stops capture, selects the native resolution, re-reads the format and
 * flags needsSetup when the format differs.
 */
package dk.quanenor.bullseyelite.domain.dshow;

import dk.quanenor.bullseyelite.domain.CameraBase;
import dk.quanenor.bullseyelite.domain.VideoMode;
import dk.quanenor.bullseyelite.tracking.FrameListener;
import dk.quanenor.bullseyelite.tracking.FrameQueue;
import dk.quanenor.bullseyelite.ui.ViewCallback;
import dk.quanenor.buffermanager.BufferManager;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * DirectShow camera backed by the CaviGrabber native library.
 */
public final class GrabberCamera extends CameraBase implements FrameListener {

    /**
     * Created on the first listCameras call and keyed by device index concatenated with the device
     * name.
     */
    private static HashMap instances;
    private final CaviGrabber.DeviceInfo deviceInfo;
    final CaviGrabber grabber;
    /**
     * Package-visible so CameraRestarter can replace it after the device dialog.
     */
    VideoMode format;
    /**
     * Newest frame that process() has not uploaded yet, guarded by this object's monitor and owned
     * until it is released.
     */
    private ByteBuffer pendingFrame;

    private GrabberCamera(CaviGrabber.DeviceInfo device) {
        this.deviceInfo = device;

        grabber = new CaviGrabber(device);
        format = grabber.getResolution().toFrameFormat();
        format.setIndex(0);
        System.out.println("" + format);
        // The consumer is bound before setRunning(false), so the device is stopped when the
        // constructor returns.
        setupFrameConsumer();
        requestPassthrough();

        rawStage.setName(device.getName() + " - Input");
        textureStage.setName(device.getName() + " - Output");
        outputStage.setName(device.getName() + " - Lookup");
        debugStage.setName(device.getName() + " - Limit");
        setRunning(false);
    }

    @Override
    public final void process() {
        super.process();
        synchronized (this) {
            try {
                // The loop ends once a frame is present or running is false, and it re-checks
                // after spurious wakeups.
                while (pendingFrame == null && getRunning()) {
                    wait();
                }
                // When the camera is not running, the frame is dropped but still released below.
                if (getRunning()) {
                    getCameraBuffer().uploadBuffer(pendingFrame);
                }
                if (pendingFrame != null) {
                    BufferManager.release(pendingFrame);
                    pendingFrame = null;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public final Iterable getMarkers() {
        ArrayList<VideoMode> resMarkers = new ArrayList<VideoMode>();
        // Each native mode becomes a VideoMode whose index is its native list position, which
        // setVideoMode later sends back.
        for (CaviGrabber.Resolution res : grabber.getResolutions()) {
            resMarkers.add(res.toFrameFormat());
        }
        return resMarkers;
    }

    /**
     * Returns the current video mode
     */
    @Override
    public final VideoMode getVideoMode() {
        return format;
    }

    /**
     * Opens the configuration ui dialog for the camera device
     */
    @Override
    public final void attachUi(ViewCallback viewCallback) {
        // The dialogs and restart run on their own thread, so attachUi returns at once.
        new Thread(new CameraRestarter(this)).start();
    }

    @Override
    public final void setVideoMode(VideoMode video) {
        grabber.stopCapture();
        grabber.setResolution(video.getIndex());
        VideoMode oldFormat = format;
        format = grabber.getResolution().toFrameFormat();
        // The requested index is stored on the new format so that it matches the marker the caller
        // chose.
        format.setIndex(video.getIndex());
        // toFrameFormat builds a new object each time, so the formats are compared by value.
        if (!format.equals(oldFormat)) {
            needsSetup = true;
        }
        setupFrameConsumer();
        // Capture resumes only if the camera was running before the change.
        if (getRunning()) {
            grabber.startCapture();
        }
    }

    @Override
    public final void reset() {
        grabber.stopCapture();
    }

    /* package */ final void setupFrameConsumer() {
        // MJPEG frames go through a FrameQueue built with 2 and this camera. Every other pixel
        // format is delivered straight to onFrame.
        switch (format.getPixelFormat()) {
            case RGB:
                grabber.setFrameConsumer(this);
                break;
            case MJPEG:
                grabber.setFrameConsumer(new FrameQueue(2, this));
                break;
            case YUY2:
                grabber.setFrameConsumer(this);
                break;
            default:
                grabber.setFrameConsumer(this);
                System.out.println("Unknown color space, no decoder avaliable");
        }
    }

    public static Collection listCameras() {
        if (instances == null) {
            System.out.println("Trying to open DirectShow cameras (CaviGrabber)...");
            instances = new HashMap();
        } else {
            System.out.println("Refreshing list of DirectShow cameras...");
        }

        Set detectedCameras = new HashSet();
        for (CaviGrabber.DeviceInfo info : CaviGrabber.listDevices()) {
            // For example, index 0 and name "Cam" give "0Cam", so a device enumerated again keeps
            // its existing instance.
            String id = info.index + info.getName();
            try {
                if (!instances.containsKey(id)) {
                    GrabberCamera cam = new GrabberCamera(info);
                    instances.put(id, cam);
                }
                detectedCameras.add(id);
            } catch (Exception e) {
                System.out.println("Unable to open: " + info + " [" + e + "]");
                e.printStackTrace();
            }
        }

        // Find unplugged instances to remove
        Iterator iterator = instances.keySet().iterator();
        while (iterator.hasNext()) {
            if (!detectedCameras.contains(iterator.next())) {
                iterator.remove();
            }
        }

        return instances.values();
    }

    @Override
    public final String toString() {
        return deviceInfo.getName();
    }

    @Override
    public final void setRunning(boolean running) {
        super.setRunning(running);
        System.out.println("Enabled: " + running);
        if (running) {
            grabber.startCapture();
        } else {
            grabber.stopCapture();
        }
    }

    @Override
    protected final String getCameraId() {
        // Only the name's hash is used, not the index, so saved settings follow the device name.
        return "cavigrabber-" + deviceInfo.getName().hashCode();
    }

    @Override
    protected final void writeExtraSettings(XmlWriter xmlWriter) {
        format.writeXml(xmlWriter);
    }

    @Override
    protected final void readExtraSettings(XmlReader reader, String path) {
        // Applying the saved mode goes through setVideoMode, which stops capture and restarts it
        // only if running.
        setVideoMode(VideoMode.fromSettings(reader, path));
    }

    @Override
    public final void onFrame(ByteBuffer buffer) {
        // An older frame that was not consumed is released before it is replaced, and notifyAll
        // wakes process().
        synchronized (this) {
            if (pendingFrame != null) {
                BufferManager.release(pendingFrame);
                pendingFrame = null;
            }
            pendingFrame = buffer;
            notifyAll();
        }
    }

    @Override
    public final void onSizeChanged(int width, int height) {
    }

    // Lets CameraRestarter flag the inherited setup state from this package
    /* package */ final void markNeedsSetup() {
        needsSetup = true;
    }
}
