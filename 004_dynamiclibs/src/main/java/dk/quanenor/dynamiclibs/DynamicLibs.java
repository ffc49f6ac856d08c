package dk.quanenor.dynamiclibs;

import dk.quanenor.bullseyegenerator.ConfigStore;
import dk.quanenor.bullseyelite.domain.CameraException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used internally in order to load the libraries.
 */
public class DynamicLibs {
    /**
     * Holds class names, so two instances of one provider class count as a single library, and
     * two anonymous provider classes count as two.
     */
    private static final List loadedClasses = new ArrayList();
    
    /**
     * Loads a library and all of its dependencies with the given root path on the
     * current platform.
     * @param library The native library descriptor to load.
     * @param libraryRootPath The path that contains the sub-folders of the native libraries.
     * @throws CameraException If the current platform is unsupported.
     */
    public static void loadLibrary(LibraryProvider library, String libraryRootPath) throws CameraException{
        if(loadedClasses.contains(library.getClass().getName())){
            System.out.println("Already loaded: " + library);
            return;
        }
        
        Platform platform = currentPlatform();
        File file = new File(libraryRootPath);
        
        // The root folder is created even when the platform later proves unsupported.
        if(!file.exists())
            file.mkdirs();
        
        System.out.println("Using ["+ file.getAbsolutePath() +"]");
        
        if(platform == Platform.UNSUPPORTED)
            throw new CameraException("Your operating system is "
                    + "currently unsupported in DynamicLibs!");
        
        // Dependencies load depth-first before the library itself. A class is recorded only after
        // its own load returns, so providers must not depend on each other in a cycle.
        List<LibraryProvider> libraries = library.getLibraries(platform);
        
        if(libraries != null)
            for(LibraryProvider dependency : libraries)
                loadLibrary(dependency, libraryRootPath);
        
        library.load(platform, libraryRootPath);
        // Recorded even when some files failed, since NativeLibrary.load only logs failures.
        loadedClasses.add(library.getClass().getName());
    }
    
    /**
     * Adds a folder to the java.library.path property, which allows native
     * libraries to be loaded directly by their file names.
     * @param folderPath The full path to a folder.
     */
    public static void addToLibraryPath(String folderPath){
        // Any reflection failure, such as a JVM without the sys_paths field, is logged and the
        // property change is kept.
        try {
            final String separatorKey = "path.separator";
            final String libraryPathKey = "java.library.path";
            
            String pathSeparator = System.getProperty(separatorKey);
            String usrPathValue = System.getProperty(libraryPathKey);
            
            // Each call appends the absolute folder again, so repeated calls add duplicate
            // entries.
            String newUserPathValue = usrPathValue + pathSeparator + new File(folderPath).getAbsolutePath();
            System.setProperty(libraryPathKey, newUserPathValue);
            // Clearing the cached paths forces the class loader to re-read java.library.path
            Field field = ClassLoader.class.getDeclaredField("sys_paths");
            field.setAccessible(true);
            field.set(null, null);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(DynamicLibs.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchFieldException ex) {
            Logger.getLogger(DynamicLibs.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(DynamicLibs.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(DynamicLibs.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Returns the platform on which Java is currently running.
     * @return The currently running platform.
     */
    public static Platform currentPlatform(){
        if(ConfigStore.isWindows()){
            if(ConfigStore.is64Bit())
                return Platform.WINDOWS_64;
            else
                return Platform.WINDOWS_32;
        }
        
        String OS = System.getProperty("os.name").toLowerCase();
        // These are substring tests, so "Linux" matches "nux" and any name containing "nix" is
        // treated as Linux.
        boolean isUnix = (OS.indexOf( "nix") >= 0 || OS.indexOf( "nux") >= 0);
        
        if(isUnix){
            // ARM is only told apart on 32-bit systems. A 64-bit ARM system reports LINUX_64.
            if(ConfigStore.is64Bit())
                return Platform.LINUX_64;
            else{
                // Only an os.arch of "arm", ignoring case, selects LINUX_ARM.
                if(System.getProperty("os.arch").equalsIgnoreCase("arm"))
                    return Platform.LINUX_ARM;
                else
                    return Platform.LINUX_32;
            }
        }
        
        OS = System.getProperty("os.name").toLowerCase();
        boolean isMac = ( OS.indexOf( "mac" ) >= 0 );
        
        if(isMac)
            return Platform.OSX;
        
        return Platform.UNSUPPORTED;
        
    }
    
}
