/*
 * JNA binding for the native CAVIGrabber library, loaded once into INSTANCE. Every call except
 * init and listDevices takes a device index, and the returned pointers address native struct
 * arrays that CaviGrabber reads.
 */
package dk.quanenor.bullseyelite.domain.dshow;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface CaviGrabberJna extends Library {

    CaviGrabberJna INSTANCE = (CaviGrabberJna) Native.loadLibrary("CAVIGrabber", CaviGrabberJna.class);

    Pointer listDevices();

    void init();

    boolean openDevice(int index);

    void setFrameArrivedCallback(int index, CaviGrabber.FrameCallback callback);

    void showFilterProperties(int index);

    void startCapture(int index);

    void showCapturePinProperties(int index);

    void stopCapture(int index);

    Pointer getResolutions(int index);

    void setResolution(int index, int resIndex);

    Pointer getResolution(int index);
}
