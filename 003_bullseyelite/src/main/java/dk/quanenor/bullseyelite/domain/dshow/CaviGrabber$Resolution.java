package dk.quanenor.bullseyelite.domain.dshow;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import dk.quanenor.bullseyelite.domain.PixelFormat;
import dk.quanenor.bullseyelite.domain.VideoMode;

import java.util.Arrays;
import java.util.List;

/**
 * Native resolution record; index is what setResolution expects.
 */
public class CaviGrabber$Resolution extends Structure {
    public int index;
    public int width;
    public int height;
    public int depth;
    public float fps;
    public int subType;

    public CaviGrabber$Resolution() {
    }

    public CaviGrabber$Resolution(Pointer pointer) {
        super(pointer);
        read();
    }

    @Override
    public String toString() {
        return "" + width + "x" + height + "x" + depth + "@" + fps + " [" + SubType.fromCode(subType) + "]";
    }

    public final VideoMode toFrameFormat() {
        PixelFormat colorSpace;
        // RGB8 is not in the RGB group, so it maps to UNKNOWN like any unrecognised code.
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

        // The index is kept so a VideoMode picked from the markers can select this resolution
        // again.
        return new VideoMode(width, height, depth, fps, index, colorSpace);
    }

    protected List getFieldOrder() {
        // Must match the native struct's field order for JNA to read it.
        return Arrays.asList("index", "width", "height", "depth", "fps", "subType");
    }
}
