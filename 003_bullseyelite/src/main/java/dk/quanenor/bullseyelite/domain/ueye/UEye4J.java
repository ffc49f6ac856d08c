/*
 * JNA binding to the native uEye4J library. Every call takes the Pointer handle that
 * findAvailableCamera returned, and the range and info queries fill arrays that the caller
 * allocates.
 */
package dk.quanenor.bullseyelite.domain.ueye;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public interface UEye4J extends Library {

    /**
     * Loaded once, when the interface is initialised; if the library cannot be found, JNA throws
     * UnsatisfiedLinkError.
     */
    public static final UEye4J  LIBRARY = (UEye4J) Native.loadLibrary( "uEye4J", UEye4J.class );

    public Pointer findAvailableCamera();
    public void closeCamera( Pointer handle );

    public boolean captureFrame( Pointer handle, ByteBuffer buffer );

    public void getPixelClockRange( Pointer handle, int[] clocks );
    public void setPixelClock( Pointer handle, int clock );
    /**
     * Fills three doubles in the order min, max, step.
     */
    public void getFpsRange( Pointer handle, double[] range );
    public double setFps( Pointer handle, double fps );
    public double getCurrentFps( Pointer handle );
    public void getCameraName( Pointer handle, byte[] name );

    public void getExposureRange( Pointer handle, double[] range );
    public void setExposure( Pointer handle, double exposure );
    public double getCurrentExposure( Pointer handle );

    public void stopCurrentCapture( Pointer handle );
    public void startCapture( Pointer handle );

    public void setGamma( Pointer handle, int gamma);
    public void setGain( Pointer handle, int gain);
    public int getGain( Pointer handle );

    /**
     * Fills ten ints; getAreaOfInterest shows the layout.
     */
    public void aoiInfo( Pointer handle, int[] info );
    /**
     * Takes x, y, width and height in that order, as setVideoMode builds the array.
     */
    public void setAoi( Pointer handle, int[] aoi );

}
