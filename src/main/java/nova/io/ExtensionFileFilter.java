package nova.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Serves both the Swing chooser (FileFilter) and AWT FileDialog (FilenameFilter); the extension is
 * held without its leading dot, e.g. "nva".
 */
public class ExtensionFileFilter extends FileFilter implements FilenameFilter
{
    String extension;

    /**
     * Filter for extensions
     *
     * @param extension the extension to filter on
     */
    public ExtensionFileFilter(String extension)
    {
       this.extension = extension;
    }


    /**
     * description of the file filter
     *
     * @return human-friendly description
     */
    @Override
    public String getDescription() {
        // With "nva" this shows "*.nva".
        return "*."+extension;
    }



    /**
     * Whether the given file is accepted by this filter.  Directories are always accepted.
     *
     * @param file the file to test
     */
    @Override
    public boolean accept(File file)
    {
        if(file.isDirectory()) {
            return true;
        }
        return matchesExtension(getFileExtension(file));
    }



    /**
     * Returns whether the file is accepted or not
     *
     * @param dir the directory
     * @param s the filename
     * @return whether the file is accepted or not
     */
    @Override
    public boolean accept(File dir, String s)
    {
        // Unlike accept(File), this path gives directories no special treatment; only the name's
        // extension counts.
        return matchesExtension(getExtension(s));
    }


    /**
     * Tests if the extension matches the filter extension
     *
     * @param s the extension
     * @return true if the extension is matched, otherwise false
     */
    public boolean matchesExtension(String s)
    {
        if(s != null) {
            // getExtension lower-cases the file's extension, so a match needs the stored extension
            // in lower case.
            if(s.equals(extension)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }


    /**
     * Returns the lower-case extension of a file name, or null if it has none
     *
     * @param s the file name
     */
    public static String getExtension(String s)
    {
        String s1 = null;
        int i = s.lastIndexOf('.');
        // i > 0 rejects names starting with a dot such as ".profile"; the upper bound rejects a
        // trailing dot such as "a.". "Model.NVA" gives "nva" and "x.tar.gz" gives "gz".
        if(i > 0 && i < s.length() - 1) {
            s1 = s.substring(i + 1).toLowerCase();
        }
        return s1;
    }

    /**
     * Gets the extension of a file.
     *
     * @param f file
     * @return the file extension
     */
    public static String getFileExtension(File f) {
        return getExtension(f.getName());
    }

}
