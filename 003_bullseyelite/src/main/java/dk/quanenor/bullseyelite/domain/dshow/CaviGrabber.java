/*
 * Wraps the CAVIGrabber native library through JNA. Static methods enumerate devices. Each
 * instance opens one device by its index and then forwards every call with that index. Native
 * frames arrive through a registered FrameCallback, which copies each one with BufferManager and
 * hands it to the current frameConsumer while holding the grabber's monitor. DeviceInfo and
 * Resolution mirror native structs read from returned pointers, and Resolution turns a native mode
 * into a VideoMode through SubType.
 */
package dk.quanenor.bullseyelite.domain.dshow;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import dk.quanenor.buffermanager.BufferManager;
import dk.quanenor.bullseyelite.domain.PixelFormat;
import dk.quanenor.bullseyelite.domain.VideoMode;
import dk.quanenor.bullseyelite.tracking.FrameListener;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class CaviGrabber {
    /**
     * One shared binding; the native library is loaded when CaviGrabberJna is first initialised.
     */
    private static CaviGrabberJna library = CaviGrabberJna.INSTANCE;

    /**
     * Read by FrameCallback on each frame and dereferenced without a null check, so a consumer
     * must be set before capture starts.
     */
    FrameListener frameConsumer;
    private DeviceInfo deviceInfo;
    private FrameCallback frameCallback;
    private static boolean initialized = false;

    // Library methods
    public static void initLibrary() {
        library.init();
    }

    public static List<DeviceInfo> listDevices() {
        Pointer pointer = library.listDevices();
        // toArray(64) reads 64 contiguous native structs, starting with the one at the returned
        // pointer.
        DeviceInfo[] devices = (DeviceInfo[]) (new DeviceInfo(pointer)).toArray(64);
        List deviceList = new LinkedList();

        for (DeviceInfo info : devices) {
            // A slot whose index is -1 counts as empty, so if only slots 0 and 1 carry an index,
            // the list has two entries.
            if (info.index != -1) {
                deviceList.add(info);
            }
        }
        return deviceList;
    }

    // Instance methods
    public CaviGrabber(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        // A failed open throws IllegalStateException; GrabberCamera.listCameras catches it and
        // skips the device.
        if (!library.openDevice(deviceInfo.index)) {
            throw new IllegalStateException("Unable to open capture device at index: " + deviceInfo.index);
        } else {
            // The callback is kept in a field because JNA needs a strong reference to a callback
            // while native code may still call it.
            frameCallback = new FrameCallback(this);
            library.setFrameArrivedCallback(deviceInfo.index, frameCallback);
            System.out.println(toString() + " opened successfully");
        }
    }

    /**
     * Every frame handed to the consumer is a copy of the native buffer.
     */
    public final void setFrameConsumer(FrameListener frameConsumer) {
        this.frameConsumer = frameConsumer;
    }

    public final Resolution getResolution() {
        // Returns the device's current mode, read from native memory into a new Resolution.
        Pointer pointer = library.getResolution(deviceInfo.index);
        return new Resolution(pointer);
    }

    public final void startCapture() {
        library.startCapture(deviceInfo.index);
    }

    public final void stopCapture() {
        library.stopCapture(deviceInfo.index);
    }

    public final void showFilterProperties() {
        library.showFilterProperties(deviceInfo.index);
    }

    public final void showCapturePinProperties() {
        library.showCapturePinProperties(deviceInfo.index);
    }

    public final List<Resolution> getResolutions() {
        Pointer res = library.getResolutions(deviceInfo.index);
        // Reads up to 1024 native entries and drops the ones marked with index -1, as listDevices
        // does.
        Resolution[] resolutions = (Resolution[]) new Resolution(res).toArray(1024);
        List result = new LinkedList();

        for (Resolution r : resolutions) {
            if (r.index != -1) {
                result.add(r);
            }
        }

        return result;
    }

    public final void setResolution(int index) {
        // index is a position in the native resolution list, the same value that Resolution.index
        // and the VideoMode index carry.
        library.setResolution(deviceInfo.index, index);
    }

    @Override
    public final String toString() {
        return deviceInfo.getName();
    }

    /**
     * Field order must match the native layout: an int index followed by a 128-byte name buffer,
     * as getFieldOrder lists them.
     */
    public static class DeviceInfo extends Structure {
        public int index;
        public byte[] name = new byte[128];

        public DeviceInfo() {
        }

        public DeviceInfo(Pointer pointer) {
            super(pointer);
            read();
        }

        public final String getName() {
            // The name is NUL-terminated. If no zero byte is found, all 128 bytes are used, so
            // bytes "Cam\0..." give "Cam". Decoding uses the platform default charset.
            int size = name.length;

            for (int i = 0; i < name.length; ++i) {
                if (name[i] == 0) {
                    size = i;
                    break;
                }
            }

            return new String(name, 0, size);
        }

        @Override
        public String toString() {
            int size = name.length;

            for (int i = 0; i < name.length; ++i) {
                if (name[i] == 0) {
                    size = i;
                    break;
                }
            }

            return "[" + index + "] " + new String(name, 0, size);
        }

        protected List getFieldOrder() {
            return Arrays.asList("index", "name");
        }
    }

    /**
     * JNA invokes the single public method of this Callback when the native side reports a frame.
     */
    public static class FrameCallback implements Callback {
        private CaviGrabber grabber;

        public FrameCallback(CaviGrabber grabber) {
            this.grabber = grabber;
        }

        public void frameArrived(Pointer pointer, int length) {
            // getByteBuffer views native memory without copying, so the frame is copied into a
            // BufferManager buffer before the consumer gets it. The consumer then owns the copy.
            ByteBuffer frame = pointer.getByteBuffer(0L, length);
            // Holding the grabber's monitor hands frames to the consumer one at a time.
            synchronized (grabber) {
                ByteBuffer managed = BufferManager.copy(frame);
                grabber.frameConsumer.onFrame(managed);
            }
        }
    }

    /**
     * Six fields in native order: index, width, height, depth, fps as a float, and a subtype code.
     */
    public static class Resolution extends Structure {
        public int index;
        public int width;
        public int height;
        public int depth;
        public float fps;
        public int subType;

        public Resolution() {
        }

        public Resolution(Pointer pointer) {
            super(pointer);
            read();
        }

        @Override
        public String toString() {
            return "" + width + "x" + height + "x" + depth + "@" + fps + " [" + SubType.fromCode(subType) + "]";
        }

        public final VideoMode toFrameFormat() {
            PixelFormat colorSpace;
            // RGB8 has no case here and ends in the default branch. Code 5 (RGB24) gives RGB, code
            // 2 (RGB8) gives UNKNOWN, and any code outside SubType gives UNKNOWN.
            switch (SubType.fromCode(subType)) {
                case RGB1:
                case RGB15:
                case RGB16:
                case RGB24:
                case RGB32:
                    colorSpace = PixelFormat.RGB;
                    break;
                case MJPEG:
                    colorSpace = PixelFormat.MJPEG;
                    break;
                case YUY2:
                    colorSpace = PixelFormat.YUY2;
                    break;
                case UNKNOWN:
                default:
                    colorSpace = PixelFormat.UNKNOWN;
                    break;
            }

            // The native index goes into the VideoMode, so setVideoMode can pass it back to
            // setResolution.
            return new VideoMode(width, height, depth, fps, index, colorSpace);
        }

        protected List getFieldOrder() {
            return Arrays.asList("index", "width", "height", "depth", "fps", "subType");
        }
    }
}
