/*
 * Drives each camera through the native UEye4J binding and feeds its frames into the CameraBase
 * pipeline. listCameras opens each camera the library offers, and each constructor sets the pixel
 * clock and gamma and then starts a daemon grabber thread. run and process hand a single
 * frameBuffer back and forth under the object monitor: run fills it and process uploads and
 * releases it. setVideoMode holds the same monitor while it changes the area. reset stops the
 * grabber before the handle closes.
 */
package dk.quanenor.bullseyelite.domain.ueye;

import com.sun.jna.Pointer;

import dk.quanenor.bullseyelite.domain.CameraBase;
import dk.quanenor.bullseyelite.domain.PixelFormat;
import dk.quanenor.bullseyelite.domain.VideoMode;
import dk.quanenor.bullseyelite.ui.CameraSettingsDialog;
import dk.quanenor.bullseyelite.ui.ViewCallback;
import dk.quanenor.buffermanager.BufferManager;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class UEyeCamera extends CameraBase implements Runnable {

    private static final UEye4J library = UEye4J.LIBRARY;

            /**
             * Shared across calls: listCameras clears and refills this same list, so a collection
             * returned earlier changes as well.
             */
            private static List<UEyeCamera> cameras;

    private final String name;
    private final Pointer handle;
    /**
     * The mode the grabber sizes its buffers from. It is read back from the camera, not taken from
     * the request.
     */
    private VideoMode format;

    private Thread grabberThread;
    /**
     * Hand-off slot: non-null means a frame is waiting for process; null means the grabber may
     * fill it.
     */
    private ByteBuffer frameBuffer;

    public static Collection<UEyeCamera> listCameras() {

        if( cameras == null ) {
            System.out.println( "Trying to open uEye cameras..." );
            cameras = new ArrayList<UEyeCamera>();
        } else {
            System.out.println( "Refreshing uEye cameras..." );
            cameras.clear();
        }

        Pointer camHandle;

        // Each successful call yields a new handle. The loop stops at the first Pointer.NULL, so
        // with no cameras the list is empty.
        while( ( camHandle = library.findAvailableCamera() ) != Pointer.NULL ) {
            final UEyeCamera camera = new UEyeCamera( camHandle );
            cameras.add( camera );
            System.out.println( "\tFound " + camera );
        }

        return cameras;

    }

    private UEyeCamera( final Pointer handle ) {
        this.handle = handle;
        // The name comes from a 12-byte buffer. trim removes trailing NUL bytes as well as spaces,
        // because both are at or below U+0020.
        final byte[] name = new byte[12];
        library.getCameraName( this.handle, name );
        this.name = new String( name, Charset.defaultCharset()).trim();
        applyPixelClock();
        System.out.println( getAreaOfInterest() );
        library.setGamma( this.handle, 100 );
        setRunning( false );
        requestPassthrough();
        rawStage.setName( this + " - Input" );
        textureStage.setName( this + " - Output" );
        outputStage.setName( this + " - Lookup" );
        debugStage.setName( this + " - Limit" );
        format = getVideoMode();
        grabberThread = new Thread( this );
        grabberThread.setDaemon( true );
        grabberThread.setName( "uEye-GrabberThread" );
        grabberThread.start();
    }


    public AreaOfInterest getAreaOfInterest() {
                final int[] info = new int[10];
        library.aoiInfo( handle, info );
        // Layout of the ten ints: x, y, width, height, then width min, height min, width max,
        // height max, width step, height step.
        return new AreaOfInterest( info[0], info[1], info[2], info[3], new Range( info[4], info[6], info[8]), new Range( info[5], info[7], info[9]));
    }

    @Override public Iterable<VideoMode> getMarkers() {

        final List<VideoMode> modes = new ArrayList<VideoMode>();

        final AreaOfInterest aoi = getAreaOfInterest();
        modes.add( new VideoMode( aoi.getWidth(), aoi.getHeight(), 8, -1.0f, PixelFormat.GREY ));

        return modes;

    }

    @Override public VideoMode getVideoMode() {
        final AreaOfInterest aoi = getAreaOfInterest();
        final double fps = library.getCurrentFps( handle );
        return new VideoMode( aoi.getWidth(), aoi.getHeight(), 8, (float)fps, PixelFormat.GREY );
    }

    @Override public void attachUi( final ViewCallback callback ) {
        final CameraSettingsDialog dialog = new CameraSettingsDialog( this, callback );
        final ConfigDialogWorker worker = new ConfigDialogWorker( this, dialog );
        worker.execute();
    }

    @Override public synchronized void setVideoMode( final VideoMode requested ) {
        // Holds the monitor, so the grabber neither allocates from format nor captures while the
        // area and format change.
        library.stopCurrentCapture( handle );
        final VideoMode old = getVideoMode();
        System.out.println( "Old resolution: " + old );
        final AreaOfInterest aoi = getAreaOfInterest();
        // Centres the area within the maximum size. For example, a width max of 1280 and a request
        // of 640 give x = (1280 - 640) / 2 = 320; an odd difference rounds toward zero.
        final int x = ( (int) aoi.getWidthRange().getMax() - requested.getWidth()) / 2;
        final int y = ( (int) aoi.getHeightRange().getMax() - requested.getHeight()) / 2;
        final int[] info = new int[4];
        info[0] = x;
        info[1] = y;
        info[2] = requested.getWidth();
        info[3] = requested.getHeight();
        library.setAoi( handle, info );
        // The pixel clock is chosen again after the area change. format is then re-read, so the
        // grabber uses the size the camera actually took.
        applyPixelClock();
        format = getVideoMode();
        if( !old.equals( format ) ) {
            needsSetup = true;
        }
        System.out.println( "New resolution: " + format );
        if( getRunning()) {
            library.startCapture( handle );
        }
    }

    @Override public void writeExtraSettings( final XmlWriter settings ) {
        settings.write( "<settings exposure=\"" + getExposure() + "\" gain=\"" + getGain() + "\" />" );
        getVideoMode().writeXml( settings );
    }

    @Override public void readExtraSettings( final XmlReader settings, final String xpath ) {
        final double exposure = settings.getDouble( xpath + "/settings/@exposure", 0.0 );
        final int gain = settings.getInt( xpath + "/settings/@gain", 0 );
        final VideoMode mode = VideoMode.fromSettings( settings, xpath );
        // The mode is applied first, and this reapplies the pixel clock; frame rate, exposure and
        // gain are set afterwards.
        setVideoMode( mode );
        library.setFps( handle, mode.getFps() );
                setExposure( exposure );
        setGain( gain );
    }

    @Override public void reset() {
        // Clears running first so the grabber stops allocating. The interrupt then ends its sleep,
        // and the join waits out a capture in progress before the handle closes.
        setRunning( false );
        grabberThread.interrupt();
        try {
            grabberThread.join();
        } catch( final InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
        library.stopCurrentCapture( handle );
        library.closeCamera( handle );
    }


    @Override public void process() {
        // Consumer side of the hand-off. wait releases the monitor, and run's notifyAll wakes it
        // after every capture attempt, whether or not the capture succeeded.
        super.process();
        synchronized( this ) {
            try {
                // A failed capture leaves frameBuffer null, so the loop waits again instead of
                // uploading.
                while( frameBuffer == null && getRunning() ) {
                    wait();
                }
                if( getRunning()) {
                    getCameraBuffer().uploadBuffer( frameBuffer );
                }
                // A frame that arrived while running was cleared is released without being
                // uploaded. Setting the slot to null lets the grabber allocate the next frame.
                if( frameBuffer != null ) {
                    BufferManager.release( frameBuffer );
                    frameBuffer = null;
                }
            } catch( final InterruptedException e ) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override public void run() {
        try {
            while( true ) {
                // Fills the slot only when it is empty, so at most one frame is in flight at a
                // time.
                if( getRunning() && frameBuffer == null ) {
                    synchronized( this ) {
                                                // Bytes per frame = width x height x depth/8; for
                                                // example, 640 x 480 at depth 8 gives 307200. The
                                                // monitor is held through the capture, so
                                                // setVideoMode and process block until it ends.
                                                frameBuffer = BufferManager.allocate( format.getWidth() * format.getHeight() * ( format.getDepth() / 8 ));
                        final boolean grabbed = library.captureFrame( handle, frameBuffer );
                        if( !grabbed ) {
                            System.out.println( "Frame not captured!!" );
                            if( frameBuffer != null ) {
                                                                BufferManager.release( frameBuffer );
                                frameBuffer = null;
                            }
                        }
                        // Wakes process after each attempt. continue skips the 1 ms sleep, so the
                        // next check follows at once.
                        notifyAll();
                        continue;
                    }
                }
                Thread.sleep( 1 );
            }
        } catch( final InterruptedException e ) {
            // reset() interrupts the thread to end it here.
            return;
        }
    }

    @Override public String toString() {
        return "uEye-" + name;
    }

    public void setFps( final double fps ) {
        library.setFps( handle, fps );
    }

    public void setExposure( final double ms ) {
        // The library takes exposure scaled by 1000; for example, 2.5 ms is passed as 2500.0.
        // getExposure and getExposureRange divide by 1000 to convert back.
        library.setExposure( handle, ms * 1000 );
    }

    public double getFrameTime() {
        return 1.0 / library.getCurrentFps( handle );
    }

    public double getExposure() {
        return library.getCurrentExposure( handle ) / 1000.0;
    }

    public Range getFpsRange() {
        final double[] range = new double[3];
        library.getFpsRange( handle, range );
        return new Range( range );
    }

    public Range getExposureRange() {
        final double[] range = new double[3];
        library.getExposureRange( handle, range );
        return new Range( range[0] / 1000.0, range[1] / 1000.0, range[2] / 1000.0 );
    }

    @Override public void setRunning( final boolean enable ) {
        // Native capture starts or stops only on a real change of state, so repeated calls with
        // the same value change only the base flag.
        if( enable == true && !getRunning() ) {
            library.startCapture( handle );
        } else {
            if( enable == false && getRunning() ) {
                library.stopCurrentCapture( handle );
            }
        }
        super.setRunning( enable );
    }

    public int getGain() {
        return library.getGain( handle );
    }

    public void setGain( final int gain ) {
        library.setGain( handle, gain );
    }

    @Override protected String getCameraId() {
        return toString();
    }

    private void applyPixelClock() {
        final int[] clocks = new int[150];
        library.getPixelClockRange( handle, clocks );
        int last = 0;
        // Counts entries up to the first non-positive one. last ends as the index of the final
        // positive entry, or 0 if the first entry is not positive.
        for( int i = 0; i < clocks.length && clocks[i] > 0; i++ ) {
            last = i;
        }
        final int[] temp = new int[last + 1];
        System.arraycopy( clocks, 0, temp, 0, last + 1 );
        // use the third-highest supported pixel clock, or the lowest when fewer are listed
                final int clock = temp[Math.max( 0, temp.length - 3 )];
        library.setPixelClock( handle, clock );
    }

}
