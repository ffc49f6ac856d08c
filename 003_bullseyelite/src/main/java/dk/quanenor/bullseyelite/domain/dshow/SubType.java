/*
 * Maps native subtype codes to constants. fromCode searches linearly and returns UNKNOWN for any
 * code without a match, so 7 gives MJPEG and 42 gives UNKNOWN.
 */
package dk.quanenor.bullseyelite.domain.dshow;

public enum SubType {
    UNKNOWN(0),
    RGB1(1),
    RGB8(2),
    RGB15(3),
    RGB16(4),
    RGB24(5),
    RGB32(6),
    MJPEG(7),
    YUY2(8);

    private final int code;

    SubType(int code) {
        this.code = code;
    }

    public static SubType fromCode(int type) {
        SubType[] types;
        int length = (types = values()).length;

        for (int i = 0; i < length; ++i) {
            SubType t;
            if ((t = types[i]).code == type) {
                return t;
            }
        }

        return UNKNOWN;
    }
}
