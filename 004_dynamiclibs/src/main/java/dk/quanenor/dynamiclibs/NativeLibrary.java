/*
 * Loads one library's native files from a platform folder and records, per platform, which
 * providers must load first. A subclass constructor passes its sub-folder name and registers
 * dependencies with addToPlatforms. DynamicLibs reads these through getLibraries and loads each
 * one, then calls load, which builds the folder path, picks the file order and calls System.load
 * for each file between the beforeLoad and afterLoad hooks.
 */
package dk.quanenor.dynamiclibs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a native library. Native libraries might depend on other, smaller
 * native libraries, and these can be added using {@link #addToPlatforms(dk.quanenor.dynamiclibs.LibraryProvider, int) }
 * Libraries must be located in sub-directories beneath the given library root path, and the sub-directories must match the
 * name of the library followed by the path of the current platform.
 */
public abstract class NativeLibrary implements LibraryProvider{
    /**
     * A platform with nothing registered has no entry here, so getLibraries returns null for it.
     */
    private final Map<Platform, List<LibraryProvider>> librariesByPlatform;
    private String basePath;
    
    /**
     * Creates a new NativeLibrary.
     * @param nameOfSubDirectory Where to find this library
     */
    public NativeLibrary(String nameOfSubDirectory){
        librariesByPlatform = new EnumMap<>(Platform.class);
        // Turns the name into a relative path ending in a slash: "\\jogl" becomes "/jogl", then
        // "/jogl/", then "jogl/".
        basePath = nameOfSubDirectory.replaceAll("\\\\", "/");
        
        if(!basePath.endsWith("/"))
            basePath += "/";
        
        if(basePath.startsWith("/"))
            basePath = basePath.substring(1);
    }
    
    @Override
    public final List getLibraries(Platform platform) {
        return librariesByPlatform.get(platform);
    }
    
    private void addLibrary(LibraryProvider library, Platform platform) {
        List<LibraryProvider> libs;
        // The list is created on first use per platform; adding the same provider twice stores it
        // twice.
        if((libs = librariesByPlatform.get(platform)) == null){
            libs = new LinkedList<>();
            librariesByPlatform.put(platform, libs);
        }
        libs.add(library);
    }
    
    /**
     * Adds the given LibraryProvider to the given groups of platforms.
     * <table>
     * <tr><td>1</td><td>All Windows platforms</td></tr>
     * <tr><td>2</td><td>All Linux/Unix platforms</td></tr>
     * <tr><td>3</td><td>Mac OS X</td></tr>
     * <tr><td>4</td><td>All platforms</td></tr>
     * </table>
     * @param library The library to add
     * @param platformGroup A group of platforms.
     */
    protected final void addToPlatforms(LibraryProvider library, int platformGroup){
        // Group numbers other than 1 to 4 register nothing and raise no error.
        if(platformGroup == 1){
            addLibrary(library, Platform.WINDOWS_32);
            addLibrary(library, Platform.WINDOWS_64);
        } else if(platformGroup == 2){
            addLibrary(library, Platform.LINUX_32);
            addLibrary(library, Platform.LINUX_64);
            addLibrary(library, Platform.LINUX_ARM);
        } else if(platformGroup == 3)
            addLibrary(library, Platform.OSX);
          else if(platformGroup == 4){
            addLibrary(library, Platform.WINDOWS_32);
            addLibrary(library, Platform.WINDOWS_64);
            addLibrary(library, Platform.LINUX_32);
            addLibrary(library, Platform.LINUX_64);
            addLibrary(library, Platform.LINUX_ARM);
            addLibrary(library, Platform.OSX);
        }
    }
    
    @Override
    public final void load(Platform platform, String libraryRootPath) {
        libraryRootPath = libraryRootPath.replaceAll("\\\\", "/");
        
        if(!libraryRootPath.endsWith("/"))
            libraryRootPath += "/";
        
        // Builds root + sub-folder + platform folder, so root "C:\\libs" with "jogl/" on 64-bit
        // Windows gives "C:/libs/jogl/win64/". The platform folder comes from
        // DynamicLibs.currentPlatform(), and the platform argument is used only in log messages.
        libraryRootPath += basePath + DynamicLibs.currentPlatform().getPath();
        
        // The folder is listed before mkdirs runs, so it must already exist.
        List<String> nativeFileNames = listFileNames(libraryRootPath);
        new File(libraryRootPath).mkdirs();
        
        beforeLoad();
        
        // If a sort.lst file is present, its lines replace the directory listing, in file order,
        // so files that need others can come after them; the list file itself is not loaded.
        if(nativeFileNames.contains("sort.lst"))
            nativeFileNames = readSortFile(libraryRootPath + "sort.lst");
        
        String path = null;
        for(String nativeFileName : nativeFileNames){
            try{
                path = libraryRootPath + nativeFileName;
                DynamicLibs.addToLibraryPath(libraryRootPath);
                System.load( new File( path ).getAbsolutePath() );
                Logger.getLogger(NativeLibrary.class.getName()).log(Level.INFO, "{0} for {1} loaded.", 
                        new Object[]{nativeFileName, platform});
            } catch(UnsatisfiedLinkError ex){
                // A file already loaded by another class loader is skipped silently. Any other
                // link failure is logged at INFO and the loop goes on to the next file.
                if(!ex.getMessage().contains("already loaded in another classloader"))
                    Logger.getLogger(NativeLibrary.class.getName())
                        .log(Level.INFO, "Unable to load {0} for {1}.", new Object[]{nativeFileName, platform});
            }
        }
        
        afterLoad();
    }
    
    private static List listFileNames(String path){
        List fileNames = new ArrayList();
        // Collects every entry name, sub-folders included, in the order listFiles returns them.
        for(File file : new File(path).listFiles())
            fileNames.add(file.getName());
        
        return fileNames;
    }
    
    /**
     * Subclass hooks that run before the first file and after the loop; both run even when there
     * is nothing to load.
     */
    public void beforeLoad(){}
    public void afterLoad(){}
    
    private static List readSortFile(String path){
        BufferedReader reader = null;
        List lines = new ArrayList();
        String currentLine;
        
        try {
            reader = new BufferedReader(new FileReader(path));
            
            // On a read error the lines read so far are returned, which can leave nothing to load.
            for(currentLine = reader.readLine(); currentLine != null; currentLine = reader.readLine())
                lines.add(currentLine);
        } catch (IOException ex) {
            Logger.getLogger(NativeLibrary.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if(reader != null)
                    reader.close();
            } catch (IOException ex) {
                Logger.getLogger(NativeLibrary.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return lines;
    }
}
