package dk.quanenor.bullseyelite.domain.dshow;

import com.sun.jna.Pointer;

import dk.quanenor.bullseyelite.tracking.FrameListener;

import java.util.LinkedList;
import java.util.List;

/**
 * Java wrapper around one native capture device, addressed by its device index.
 */
public final class CaviGrabber {
    private static CaviGrabberJna library = CaviGrabberJna.INSTANCE;

    FrameListener frameConsumer;
    private CaviGrabber$DeviceInfo deviceInfo;
    private CaviGrabber$FrameCallback frameCallback;
    private static boolean initialized = false;

    // Library methods
    public static void initLibrary() {
        library.init();
    }

    public static List listDevices() {
        Pointer pointer = library.listDevices();
        // Reads a fixed 64 entries from the native array; entries with index -1 are unused slots
        // and are skipped.
        CaviGrabber$DeviceInfo[] devices = (CaviGrabber$DeviceInfo[]) (new CaviGrabber$DeviceInfo(pointer)).toArray(64);
        List deviceList = new LinkedList();
        CaviGrabber$DeviceInfo[] deviceArray = devices;
        int length = devices.length;

        for (int i = 0; i < length; ++i) {
            CaviGrabber$DeviceInfo info;
            if ((info = deviceArray[i]).index != -1) {
                deviceList.add(info);
            }
        }
        return deviceList;
    }

    // Instance methods
    public CaviGrabber(CaviGrabber$DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        boolean result;
        // A device that fails to open throws, so no CaviGrabber exists without an open device.
        if (!(result = library.openDevice(deviceInfo.index))) {
            throw new IllegalStateException("Unable to open capture device at index: " + deviceInfo.index);
        } else {
            // Kept in a field so JNA's callback object stays reachable as long as native code may
            // call it.
            frameCallback = new CaviGrabber$FrameCallback(this);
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

    public final CaviGrabber$Resolution getResolution() {
        Pointer pointer = library.getResolution(deviceInfo.index);
        return new CaviGrabber$Resolution(pointer);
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

    public final List getResolutions() {
        Pointer res = library.getResolutions(deviceInfo.index);
        CaviGrabber$Resolution arg = new CaviGrabber$Resolution(res);
        // Reads a fixed 1024 entries; entries with index -1 are unused and are dropped.
        CaviGrabber$Resolution[] resolutions = (CaviGrabber$Resolution[]) arg.toArray(1024);
        List result = new LinkedList();
        CaviGrabber$Resolution[] array = resolutions;
        int length = resolutions.length;

        for (int j = 0; j < length; ++j) {
            CaviGrabber$Resolution r;
            if ((r = array[j]).index != -1) {
                result.add(r);
            }
        }

        return result;
    }

    public final void setResolution(int index) {
        library.setResolution(deviceInfo.index, index);
    }

    @Override
    public final String toString() {
        return deviceInfo.getName();
    }
}
