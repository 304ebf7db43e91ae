/*
 * Manages one order's photo files in a folder named after its ta_id under the base directory, with
 * a "sent" subfolder inside it. moveAllToSent moves files into that subfolder and then notifies
 * observers. Deletion looks in "sent" first, then in the order folder. Listing returns unsent
 * files newest first, then sent files newest first. clearAll removes the sent tree and the loose
 * files and deletes the order folder once it is empty.
 */
package app.forms;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class SentFileCache extends PersistedImageCache implements Observer {
    private final String taId;

    public SentFileCache(Context context, String taId) {
        super(context);
        Intrinsics.checkNotNullParameter(taId, "taId");
        this.taId = taId;
        // From here on, every path, including those from resolvePath, is relative to the order's
        // folder.
        this.baseDir += "/" + taId;
    }

    private static final int compareByModified(Function2 combinable, Object obj, Object obj2) {
        Intrinsics.checkNotNullParameter(combinable, "$tmp0");
        // Unboxes the Number the Kotlin comparator returns, so Arrays.sort can use it.
        return ((Number) combinable.invoke(obj, obj2)).intValue();
    }

    private final void moveToSent(String path) {
        File sentFile = new File(this.baseDir + "/" + path);
        File sentDirectory = new File(this.baseDir + "/sent");
        if (!sentDirectory.exists()) {
            sentDirectory.mkdirs();
        }
        if (sentFile.exists() && sentFile.isFile()) {
            // Keeps the file name; missing paths and directories are skipped without notice.
            sentFile.renameTo(new File(this.baseDir + "/sent/" + path));
        }
    }

    public final void moveAllToSent(Map map) {
        Intrinsics.checkNotNullParameter(map, "map");
        // Only map values are used, as file names relative to the order folder; keys are ignored.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            moveToSent((String) entry.getValue());
        }
        // Observers are notified once, after all moves, even when nothing was moved.
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean deleteFile(String path) {
        // The sent copy wins: when both exist, only the one in "sent" is deleted.
        String filePathSent = resolvePath("sent") + "/" + path;
        File fileSent = new File(filePathSent);
        if (fileSent.isFile() && fileSent.exists()) {
            return deleteRecursively(fileSent);
        }
        File fileUnsent = new File(resolvePath(path));
        if (fileUnsent.isFile() && fileUnsent.exists()) {
            return deleteRecursively(fileUnsent);
        }
        return false;
    }

    public final boolean clearAll() {
        String filePathSent = resolvePath("sent");
        deleteRecursively(new File(filePathSent));
        File directory = new File(resolvePath(""));
        // With no folder, there is nothing to clear.
        if (!directory.exists()) {
            return true;
        }
        File[] fileArr = directory.listFiles();
        if (fileArr == null) {
            return false;
        }
        for (File file : fileArr) {
            // Only plain files are removed, so any remaining subfolder keeps the order folder from
            // being deleted.
            if (file.isFile()) {
                deleteRecursively(file);
            }
        }
        File[] filesNew = directory.listFiles();
        if (filesNew == null) {
            return true;
        }
        // The order folder is deleted only when nothing is left in it.
        if (filesNew.length == 0) {
            deleteRecursively(directory);
            return true;
        }
        return true;
    }

    /**
     * The photos of the order: the unsent ones, then the sent ones.
     */
    public final File[] getPhotoFiles() {
        List<File> files = new ArrayList<>();
        // listFiles2 has already sorted these newest first.
        for (File file : listFiles2()) {
            if (file.isFile()) {
                files.add(file);
            }
        }
        // Sent files follow, in their own newest-first order.
        files.addAll(Arrays.asList(listSentFiles()));
        return files.toArray(new File[0]);
    }

    public final File[] listSentFiles() {
        File sentFile = new File(this.baseDir + "/sent");
        if (!sentFile.isDirectory() || !sentFile.exists()) {
            return new File[0];
        }
        File[] files = sentFile.listFiles();
        if (files == null) {
            files = new File[0];
        } else {
            final Function2 combinable = ModifiedComparator.comparator;
            Arrays.sort(files, (obj, obj2) -> compareByModified(combinable, obj, obj2));
        }
        return files;
    }
}
