package bridge.swap;

import java.io.File;

public class FileUtils {

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void makeDirs(File dir) {
        if (dir != null) {
            dir.mkdirs();
        }
    }

    /**
     * Joins two parts with one separator between them, whether or not the first ends in one.
     */
    public static String joinPath(String first, String second) {
        if (first.endsWith(File.separator)) {
            return first + second;
        }
        return first + File.separator + second;
    }
}
