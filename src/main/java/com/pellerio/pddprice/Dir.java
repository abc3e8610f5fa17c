/*
 * Resolves paths under a shared folder inside the public Downloads directory. These are a root
 * folder, a library subfolder, a hidden marker for a user clear, and hidden per-source markers
 * that name the current library. Most helpers swallow errors: path helpers return null when
 * Downloads is unavailable, readers return false or an empty string, and writers or deleters do
 * nothing. libDir falls back to app-private storage when the shared path is missing. libGen
 * combines the three current-library markers into one string.
 */
package com.pellerio.pddprice;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

final class Dir {
    private Dir() {
    }

    /**
     * Returns a path only and creates no folder here, which is why the writers below create the
     * parent directory first.
     */
    public static File sharedRoot() {
        try {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            return downloads == null ? null : new File(downloads, "PDDPrice");
        } catch (Throwable error) {
            return null;
        }
    }

    public static File sharedLibDir() {
        try {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            return downloads == null ? null : new File(downloads, "PDDPrice/pddlibs");
        } catch (Throwable error) {
            return null;
        }
    }

    public static File clearedMarker() {
        File root = sharedRoot();
        return root == null ? null : new File(root, ".user_cleared");
    }

    public static boolean isCleared() {
        try {
            File marker = clearedMarker();
            return marker != null && marker.exists();
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Writes the current epoch time as the marker's content, but isCleared only checks whether the
     * file exists.
     */
    public static void markCleared() {
        try {
            File marker = clearedMarker();
            if (marker != null) {
                File parent = marker.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                FileOutputStream output = new FileOutputStream(marker);
                output.write(String.valueOf(System.currentTimeMillis()).getBytes("UTF-8"));
                output.close();
            }
        } catch (Throwable ignored) {
        }

    }

    public static void clearCleared() {
        try {
            File marker = clearedMarker();
            if (marker != null && marker.exists()) {
                marker.delete();
            }
        } catch (Throwable ignored) {
        }

    }

    /**
     * Prefers the shared folder and uses app-private pddlibs only when no Downloads path is
     * available.
     */
    public static File libDir(Context context) {
        File dir = sharedLibDir();
        return dir != null ? dir : new File(context.getFilesDir(), "pddlibs");
    }

    public static File curMarker(String key) {
        File dir = sharedLibDir();
        // The marker name is .cur_ plus the key, so key "pdd" gives .cur_pdd. There is no
        // app-private fallback, so a null here means no marker is read or written.
        return dir == null ? null : new File(dir, ".cur_" + key);
    }

    public static void markCurrentLib(String key, String libName) {
        try {
            File marker = curMarker(key);
            if (marker != null && libName != null && !libName.isEmpty()) {
                File parent = marker.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                FileOutputStream output = new FileOutputStream(marker);
                output.write(libName.getBytes("UTF-8"));
                output.close();
            }
        } catch (Throwable ignored) {
        }

    }

    public static String readCurrentLibMarker(String key) {
        try {
            File marker = curMarker(key);
            if (marker != null && marker.exists()) {
                // A single read into 256 bytes, so a longer name comes back cut short. The result
                // is then trimmed of surrounding whitespace.
                byte[] buffer = new byte[256];
                FileInputStream stream = new FileInputStream(marker);
                int count = stream.read(buffer);
                stream.close();
                return count <= 0 ? "" : new String(buffer, 0, count, "UTF-8").trim();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static void clearCurrentLibMarker(String key) {
        try {
            File marker = curMarker(key);
            if (marker != null && marker.exists()) {
                marker.delete();
            }
        } catch (Throwable ignored) {
        }

    }

    /**
     * Joins the pdd, tb and jd markers with "|", giving for example "a||c" when tb has none. A
     * change in any marker changes the string.
     */
    public static String libGen() {
        return readCurrentLibMarker("pdd") + "|" + readCurrentLibMarker("tb") + "|" + readCurrentLibMarker("jd");
    }

    /**
     * Deletes a database file together with the -journal, -wal and -shm files SQLite keeps beside
     * it. Each one is removed on its own, so a missing file does not stop the rest.
     */
    public static void deleteLibraryWithSidecars(File database) {
        if (database == null) {
            return;
        }
        String path = database.getAbsolutePath();
        deleteQuiet(database);
        deleteQuiet(new File(path + "-journal"));
        deleteQuiet(new File(path + "-wal"));
        deleteQuiet(new File(path + "-shm"));
    }

    private static void deleteQuiet(File file) {
        try {
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Throwable ignored) {
        }

    }
}
