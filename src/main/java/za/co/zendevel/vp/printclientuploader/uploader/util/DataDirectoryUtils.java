/*
 * Resolves per-user and machine-wide directories named after the application, using Windows
 * environment variables when os.name contains "windows" and the home directory otherwise.
 */
package za.co.zendevel.vp.printclientuploader.uploader.util;

import java.io.File;
import java.util.Locale;

public class DataDirectoryUtils {

    private DataDirectoryUtils() {
    }

    private static boolean isWindows() {
        String osName = System.getProperty("os.name");
        return osName!=null && osName.toLowerCase(Locale.ROOT).contains("windows");
    }

    public static File getUserLocalAppDataDirectory(String name) {
        if(isWindows()) {
            String parentDirectory = System.getenv("LOCALAPPDATA");
            if(parentDirectory==null)
                parentDirectory = System.getenv("APPDATA");
            if(parentDirectory==null)
                parentDirectory = System.getProperty("user.home");
            if(parentDirectory==null)
                parentDirectory = System.getenv("USERPROFILE");
            // If every source is null, the parent is null and java.io.File resolves name as a
            // relative path.
            return new File(parentDirectory, name);
        }
        // Outside Windows this is a hidden dot directory under home, e.g. name "app" gives ~/.app.
        return new File(System.getProperty("user.home"), "."+name);
    }

    public static File getGlobalAppDataDirectory(String name) {
        if(isWindows()) {
            String parentDirectory = System.getenv("ProgramData");
            if(parentDirectory==null)
                parentDirectory = System.getenv("ProgramFiles");
            if(parentDirectory==null)
                parentDirectory = ""+System.getenv("SystemDrive")+"\\";
            return new File(parentDirectory, name);
        }
        // Outside Windows the machine-wide directory is the per-user one.
        return getUserLocalAppDataDirectory(name);
    }
}
