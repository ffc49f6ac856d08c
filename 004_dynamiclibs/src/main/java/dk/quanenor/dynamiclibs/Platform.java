package dk.quanenor.dynamiclibs;

/**
 * Offers all possible platforms on which this library might work.
 */
public enum Platform{
    /**
     * Microsoft Windows on an x86 architecture
     */
    WINDOWS_32("win32/"),
    /**
     * Microsoft Windows on an x86_64 architecture
     */
    WINDOWS_64("win64/"),
    /**
     * Linux on an x86 architecture
     */
    LINUX_32("linux32/"),
    /**
     * Linux on an x86_64 architecture
     */
    LINUX_64("linux64/"),
    /**
     * Linux on an ARM architecture
     */
    LINUX_ARM("linuxarm/"),
    /**
     * Apple Mac OS X
     */
    OSX("osx/"),
    
    /**
     * Unsupported platform. Attempting to load libraries on this platform will
     * result in a CameraException.
     */
    UNSUPPORTED("");
    
    /**
     * Folder name with a trailing slash, appended after the library's sub-directory. UNSUPPORTED
     * has an empty name.
     */
    private String path;
    
    private Platform(String path){
        this.path = path;
    }
    
    public final String getPath(){
        return path;
    }
}
