package app.layout;

import java.io.File;

/**
 * Base of FileHelper: file checks.
 */
public class AppLog {
    /**
     * Whether the file exists.
     */
    public static boolean exists(File file) {
        return file.exists();
    }
}
