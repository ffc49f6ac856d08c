/*
 * Camera fed by an HTTP MJPEG stream, with a single shared instance. setRunning(true) starts a
 * reader thread that runs run(): it connects to url, scans header lines for Content-Length, reads
 * each body into a BufferManager buffer and passes it to a FrameQueue, which has this instance as
 * its listener. onFrame keeps the newest buffer and process() waits for it, uploads it and
 * releases it. The reader reconnects five seconds after each connection ends. setUrl ends the
 * current connection, and setRunning(false) stops and joins the thread.
 */
package dk.quanenor.bullseyelite.domain.mjpeg;

import dk.quanenor.bullseyelite.domain.CameraBase;
import dk.quanenor.bullseyelite.domain.VideoMode;
import dk.quanenor.bullseyelite.tracking.FrameListener;
import dk.quanenor.bullseyelite.tracking.FrameQueue;
import dk.quanenor.bullseyelite.ui.ConfigFrame;
import dk.quanenor.bullseyelite.ui.ViewCallback;
import dk.quanenor.buffermanager.BufferManager;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class MJPEGWebStream extends CameraBase implements FrameListener, Runnable {

    private String url = "";
    /**
     * Default mode until onSizeChanged reports the stream's real size.
     */
    private VideoMode format = new VideoMode(320, 240, 24, 0.0f);
    private JFrame window;
    private ByteBuffer pendingFrame;
    private Thread thread;
    /**
     * Written by setRunning and read by the reader thread, hence volatile.
     */
    private volatile boolean readerRunning;
    private static List instances;
    private int hashSeed;
    /**
     * Set by setUrl from another thread to end the current connection, and cleared at the start of
     * each reconnect.
     */
    private volatile boolean stopRequested;

    public MJPEGWebStream() {
        requestPassthrough();

        rawStage.setName("MJPEGWebStream input");
        textureStage.setName("MJPEGWebStream output");
        outputStage.setName("MJPEGWebStream lookup");
        debugStage.setName("MJPEGWebStream limit");

        setFlipped(false); // MJPEGWebStream is not flipped by default
        setRunning(false); // MJPEGWebStream is stopped by default
        needsSetup = true;
        hashSeed = new Random().nextInt(Integer.MAX_VALUE);
        stopRequested = false;
    }

    /**
     * Opens the configuration ui dialog for the camera device
     */
    @Override
    public final void attachUi(ViewCallback viewCallback) {
        // The config window is created once and then reused.
        if (window == null) {
            window = new ConfigFrame(this);
        }
        window.setVisible(true);
    }

    /**
     * Always returns the same one-element list, built on the first call.
     */
    public static Collection listCameras() {
        if (instances == null) {
            instances = new ArrayList();
            instances.add(new MJPEGWebStream());
        }
        return instances;
    }

    @Override
    public final Iterable getMarkers() {
        ArrayList markers = new ArrayList();
        // The only marker offered is the current stream format.
        markers.add(format);
        return markers;
    }

    /**
     * Returns the current video mode
     */
    @Override
    public final VideoMode getVideoMode() {
        return format;
    }

    @Override
    public final void process() {
        super.process();
        synchronized (this) {
            try {
                // Same wait rule as GrabberCamera: wake on a new frame or when running becomes
                // false.
                while (pendingFrame == null && getRunning()) {
                    wait();
                }
                if (getRunning()) {
                    getCameraBuffer().uploadBuffer(pendingFrame);
                }
                if (pendingFrame != null) {
                    BufferManager.release(pendingFrame);
                    pendingFrame = null;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                // Restores the interrupt flag so that code further up the call stack can still see
                // it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The mode cannot be chosen; format follows onSizeChanged instead.
     */
    @Override
    public final void setVideoMode(VideoMode videoMode) {
    }

    @Override
    public String toString() {
        return "MJPEGWebStream";
    }

    @Override
    public final void writeExtraSettings(XmlWriter xmlWriter) {
        // Escape the url so it stays a valid XML attribute value
        String escapedUrl = XmlWriter.escape(String.valueOf(url));
        xmlWriter.write("<settings url=\"" + escapedUrl + "\" />");
    }

    @Override
    public final void readExtraSettings(XmlReader xmlReader, String path) {
        // A missing attribute leaves url empty, and run() then fails to connect and retries every
        // five seconds.
        url = xmlReader.getString(path + "/settings/@url", "");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MJPEGWebStream other = (MJPEGWebStream) obj;
        // Instances with a null url are never equal, not even to themselves.
        if (this.url == null || other.url == null) {
            return false;
        }

        return this.url.equals(other.url);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash * hashSeed;
        return hash;
    }

    /**
     * Idempotent cleanup of resources
     */
    @Override
    public final void reset() {
        setRunning(false);
    }

    @Override
    protected final String getCameraId() {
        return "mjpegwebstream";
    }

    public final String getUrl() {
        return url;
    }

    @Override
    public final void setRunning(boolean running) {
        super.setRunning(running);
        // The thread field stays non-null while a reader exists, so repeated setRunning(true)
        // calls never start a second reader.
        if (running && thread == null) {
            readerRunning = true;
            thread = new Thread(this);
            thread.setName("MJPEG Thread");
            // A non-daemon reader keeps the JVM alive until it stops.
            thread.setDaemon(false);
            thread.start();
        } else if (!running && thread != null) {
            // The flag ends the read loops, a read that waits ends within its 5 second timeout,
            // and the interrupt ends the 5 second sleep between reconnects.
            readerRunning = false;
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(MJPEGWebStream.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Cleared after the join so the next setRunning(true) starts a new reader.
            thread = null;
        }
    }

    @Override
    public void run() {
        try {
            // Each pass makes one connection, and the loop runs until readerRunning is cleared.
            while (readerRunning) {
                stopRequested = false;
                InputStream is = null;
                try {
                    URL url2 = null;
                    try {
                        // toURL throws IllegalArgumentException for a URI that is not absolute,
                        // such as the empty default url. It is rethrown as MalformedURLException
                        // below and logged.
                        url2 = new URI(url).toURL();
                        // The interrupt cannot wake a blocked socket read, so the read timeout
                        // lets a stop end a connection that sends nothing.
                        URLConnection connection = url2.openConnection();
                        connection.setReadTimeout(5000);
                        is = connection.getInputStream();
                    } catch (IllegalArgumentException ex) {
                        MalformedURLException e = new MalformedURLException();
                        e.initCause(ex);
                        throw e;
                    }

                    // A new queue is built for each connection.
                    FrameQueue frameQueue = new FrameQueue(2, this);
                    StringBuilder line = new StringBuilder();
                    // The header must fill the whole line and match exactly, so "Content-Length:
                    // 15360" gives 15360 and "content-length: 10" is ignored.
                    Pattern pattern = Pattern.compile("Content-Length: (\\d+)");
                    int frameSize = 0;
                    int i;
                    byte[] b = new byte[8192];
                    // This is the "\r\n" boundary parser state machine
                    int lineState = 0;
                    // The loop checks the stop flags once per byte, so setUrl or a stop takes
                    // effect at the next byte or read timeout.
                    while ((i = is.read()) != -1 && readerRunning && !stopRequested) {
                        char ch = (char) i;
                        if (ch == '\r' && lineState == 0) {
                            lineState = 1;
                        } else if (ch == '\n' && lineState == 1) {
                            lineState = 2;
                        } else {
                            line.append(ch);
                        }

                        if (lineState == 2) {
                            String l = line.toString();
                            // A blank line counts as the start of a body only after a
                            // Content-Length header. Other blank lines, such as after the
                            // boundary, are skipped.
                            if (l.length() == 0 && frameSize > 0) {
                                // The buffer grows with the bytes actually received, up to the announced size
                                ByteBuffer frame = BufferManager.allocate(Math.min(frameSize, b.length));
                                int received = 0;
                                while (received < frameSize) {
                                    if (frame.remaining() == 0) {
                                        // The buffer doubles, capped at the announced size. For
                                        // 20000 bytes it grows from 8192 to 16384 to 20000, and
                                        // the last read takes 3616 bytes.
                                        ByteBuffer larger = BufferManager.allocate((int) Math.min((long) frameSize, 2L * received));
                                        frame.flip();
                                        larger.put(frame);
                                        BufferManager.release(frame);
                                        frame = larger;
                                    }
                                    // Each read is capped by the room left, so it never takes
                                    // bytes beyond the announced size.
                                    int count = is.read(b, 0, Math.min(b.length, frame.remaining()));
                                    if (count == -1) {
                                        // Stream ended in the middle of a frame; reconnect
                                        BufferManager.release(frame);
                                        throw new EOFException();
                                    }
                                    frame.put(b, 0, count);
                                    received += count;
                                }
                                frame.flip();
                                // After the flip the buffer is readable and is handed to the
                                // queue.
                                frameQueue.onFrame(frame);
                                // Reset so that the next blank line is not read as another body.
                                frameSize = 0;
                            } else {
                                Matcher m = pattern.matcher(l);
                                if (m.matches()) {
                                    try {
                                        frameSize = Integer.parseInt(m.group(1));
                                    } catch (NumberFormatException ex) {
                                        // A value too large for an int is treated as 0, so that
                                        // header is ignored.
                                        frameSize = 0;
                                    }
                                }
                            }
                            line = new StringBuilder();
                            lineState = 0;
                        }
                    }
                } catch (URISyntaxException ex) {
                    ex.printStackTrace();
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                            Logger.getLogger(MJPEGWebStream.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                // A reconnect also waits after setUrl. An interrupt from setRunning(false) ends
                // the sleep and leaves the whole loop.
                Thread.sleep(5000);
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(MJPEGWebStream.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void onFrame(ByteBuffer buffer) {
        synchronized (this) {
            // A frame that process() has not taken yet is released before it is replaced.
            if (pendingFrame != null) {
                BufferManager.release(pendingFrame);
            }
            pendingFrame = buffer;
            notifyAll();
        }
    }

    public final void setUrl(String url) {
        this.url = url;
        // The reader leaves its current connection and, after the pause, reconnects using the new
        // url.
        stopRequested = true;
    }

    @Override
    public final void onSizeChanged(int width, int height) {
        // Depth is fixed at 24 and fps at 0. needsSetup makes the base class set up again for the
        // new size.
        format = new VideoMode(width, height, 24, 0.0f);
        needsSetup = true;
    }
}
