package dk.quanenor.dynamiclibs;

import java.util.List;

/**
 * Represents a container for a set of native files that, under Java, forms a library.
 * An implementation of this interface should provide dependencies for native libraries
 * that are available on any given platform. Furthermore, the LibraryProvider
 * must contain the means to load itself on all given platforms.
 */
public interface LibraryProvider {
    /**
     * Returns all dependencies for a given platform.
     * @param platform The platform on which to seek dependencies for.
     * @return A list of all the dependencies required on the given platform.
     */
    List getLibraries(Platform platform);
    
    /**
     * Loads the library on the given platform with the given library root path.
     * This method should not load potential dependencies, as they would already
     * have been added.
     * @param platform The platform on which to load into.
     * @param libraryRootPath The root path, which must contain the sub-folders
     * of the native libraries.
     */
    void load(Platform platform, String libraryRootPath);
}
