package dk.quanenor.bullseyelite.domain.dshow;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Native device record: an int index followed by a 128-byte name buffer.
 */
public class CaviGrabber$DeviceInfo extends Structure {
    public int index;
    public byte[] name = new byte[128];

    public CaviGrabber$DeviceInfo() {
    }

    public CaviGrabber$DeviceInfo(Pointer pointer) {
        super(pointer);
        read();
    }

    public final String getName() {
        // The name ends at the first zero byte, or uses all 128 bytes if none is found.
        int size = 128;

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
        int size = 128;

        for (int i = 0; i < name.length; ++i) {
            if (name[i] == 0) {
                size = i;
                break;
            }
        }

        return "[" + index + "] " + new String(name, 0, size);
    }

    /**
     * JNA lays out fields in this order, so it must match the native struct.
     */
    protected List getFieldOrder() {
        return Arrays.asList("index", "name");
    }
}
