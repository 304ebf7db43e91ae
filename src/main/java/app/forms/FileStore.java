/*
 * Abstract base for disk stores rooted at a base directory, by default the app's internal files
 * folder. Java-serializes one payload object to a file named relative to that directory and reads
 * it back, deletes files or whole trees, lists the directory newest first, and scales and
 * recompresses images. Relative names go through resolvePath, which also falls back when the base
 * directory is missing. storeObject sets the shared payload field before saveObject writes it, so
 * saveObject alone writes whatever payload was last set.
 */
package app.forms;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import app.util.BitmapUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Observable;

public abstract class FileStore extends Observable {
    protected Context appContext;
    /**
     * Package-visible so subclasses here can change it, as SentFileCache does by appending the
     * order id.
     */
    String baseDir;
    private List listeners;
    protected Object payload;

    public FileStore(Context context) {
        this.appContext = context;
        // With a null context, baseDir stays null.
        if (context != null) {
            String baseDirectory = context.getFilesDir().toString();
            this.baseDir = baseDirectory;
        }
    }

    private static int compareNewestFirst(File firstFile, File secondFile) {
        // The arguments are swapped, so later timestamps sort first: a file modified at 200
        // against one at 100 compares as -1 and goes ahead.
        return Long.compare(secondFile.lastModified(), firstFile.lastModified());
    }

    public static boolean deletePath(String path) {
        File file = new File(path);
        // Returns false for a missing path as well as for a failed delete.
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    private Object readFile(String filename, boolean notifyObservers) {
        Object value = null;
        try {
            String filePath = resolvePath(filename);
            FileInputStream input = new FileInputStream(filePath);
            try {
                ObjectInputStream objectInput = new ObjectInputStream(input);
                // The caller must know the stored type; a missing file, failed read or unknown
                // class is recorded to Crashlytics and yields null.
                value = objectInput.readObject();
                objectInput.close();
            } finally {
                input.close();
            }
            // loadObjectSilently passes false here and skips the hook.
            if (notifyObservers) {
                onObjectRead(value);
            }
        } catch (ClassNotFoundException | ClassCastException | IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return value;
    }

    public boolean deleteFile(String filename) {
        String filePath = resolvePath(filename);
        return deletePath(filePath);
    }

    public boolean deleteRecursively(File entry) {
        if (entry.isDirectory()) {
            String[] listNames = entry.list();
            // A directory that cannot be listed throws NullPointerException here.
            Objects.requireNonNull(listNames);
            for (String child : listNames) {
                // Children go first because File.delete removes only empty directories.
                deleteRecursively(new File(entry + "/" + child));
            }
        }
        return entry.delete();
    }

    public String getBaseDir() {
        return baseDir;
    }

    public String resolvePath(String path) {
        File baseDirectoryFile = new File(baseDir);
        // mkdir creates one level only, so a base whose parent is missing also falls back to the
        // app files folder, which then stays the base for later calls.
        if (!baseDirectoryFile.isDirectory() && !baseDirectoryFile.mkdir()) {
            baseDir = appContext.getFilesDir().toString();
        }
        // No normalization: "a/b" gives "<base>/a/b", and an empty path gives a trailing slash.
        String pathAbsolute = baseDir + "/" + path;
        return pathAbsolute;
    }

    public File[] listFiles2() {
        File baseDirectoryFile = new File(baseDir);
        // A missing base directory yields an empty array instead of null.
        if (!baseDirectoryFile.isDirectory() || !baseDirectoryFile.exists()) {
            return new File[0];
        }
        File[] list = baseDirectoryFile.listFiles();
        // Sort filenames by last modification date (newest first)
        Arrays.sort(list, (file1, file2) -> compareNewestFirst(file1, file2));
        return list;
    }

    public String[] listNames(String directory) {
        File directoryFile = new File(directory);
        // Null when the path is not a readable directory.
        String[] list = directoryFile.list();
        return list;
    }

    protected void onObjectRead(Object payload) {
        List current = listeners;
        if (current != null) {
            Iterator it = current.iterator();
            while (it.hasNext()) {
                it.next();
            }
        }
    }

    protected void onObjectWritten() {
        List current = listeners;
        if (current != null) {
            Iterator it = current.iterator();
            while (it.hasNext()) {
                it.next();
            }
        }
    }

    public Object loadObject(String name) {
        Object loadObject = readFile(name, true);
        return loadObject;
    }

    public Object loadObjectSilently(String name) {
        Object loadObject = readFile(name, false);
        return loadObject;
    }

    /**
     * Writes the payload field, not an argument; storeObject sets it first.
     */
    public void saveObject(String filename) throws IOException {
        String filePath = resolvePath(filename);
        FileOutputStream output = new FileOutputStream(filePath);
        try {
            ObjectOutputStream objectOutput = new ObjectOutputStream(output);
            objectOutput.writeObject(payload);
            objectOutput.close();
        } finally {
            output.close();
        }
        // The hook runs only when the write finished without an exception.
        onObjectWritten();
    }

    public void storeObject(String filename, Object payload) throws IOException {
        this.payload = payload;
        saveObject(filename);
    }

    public Bitmap scaleAndCompress(int maxSize, File sourceFile, File destinationFile, Bitmap.CompressFormat format, int quality) {
        // A negative size skips all work and returns null.
        if (maxSize < 0) {
            return null;
        }
        Bitmap scaledBitmap = BitmapUtils.scaleBitmap(sourceFile.getAbsolutePath(), maxSize);
        if (scaledBitmap == null) {
            Log.e("IMAGE_NOT_FOUND", "Bild nicht gefunden");
            return null;
        }
        // The scaled bitmap is returned only when it was written to destinationFile; otherwise
        // null.
        boolean ok = compressBitmap(scaledBitmap, destinationFile, sourceFile, format, quality);
        if (ok) {
            return scaledBitmap;
        }
        return null;
    }

    public boolean compressBitmap(Bitmap bitmap, File destinationFile, File sourceFile, Bitmap.CompressFormat format, int quality) {
        OutputStream output = null;

        try {
            output = new BufferedOutputStream(new FileOutputStream(destinationFile));
            boolean compressed = bitmap.compress(format, quality, output);
            output.close();
            // EXIF data is copied from the source only when it is an existing regular file, and
            // only after the stream is closed.
            if (sourceFile != null && sourceFile.exists() && sourceFile.isFile()) {
                BitmapUtils.copyExif(sourceFile, destinationFile);
            }
            return compressed;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException closeError) {
                FirebaseCrashlytics.getInstance().recordException(closeError);
            }
        }
        // Reached only after an IOException.
        return false;
    }

    boolean hasFile(String filename) {
        File file = new File(resolvePath(filename));
        return file.exists();
    }
}
