package vallelin.xvrclientandroid.structures;

import android.content.Context;

import java.io.File;

/**
 * Loads a versioned native library, such as libFLAC.so.8, from the application's native library
 * folder.
 */
public final class LibLoader
{
    private final Context mContext;

    public LibLoader(final Context context)
    {
        mContext = context;
    }

    /**
     * @throws UnsatisfiedLinkError when the library file is missing or cannot be loaded
     */
    public void loadLibWithVersion(final String name, final String version)
    {
        // mapLibraryName adds the platform prefix and suffix. For example, name FLAC and version 8
        // give libFLAC.so.8.
        final File library = new File(mContext.getApplicationInfo().nativeLibraryDir,
                System.mapLibraryName(name) + "." + version);
        // System.load needs an absolute path to a file, not a library name.
        System.load(library.getAbsolutePath());
    }
}
