/*
 * Base for stores that keep images in a persisted_images directory with one subdirectory per order
 * id, with helpers that delete files by name pattern or by age and that load images as bitmaps. As
 * an Observer it waits for an OrderFeed notification, then ages out the forms folder of each order
 * directory whose id is no longer among the session's orders. It unregisters itself after any
 * notification.
 */
package app.forms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.data.OrderFeed;
import app.session.AppSession;
import app.util.DateUtils;

import com.bosch.app.cosa.model.OrderModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

public abstract class PersistedImageCache extends FileStore implements Observer {

    /**
     * Base directory as inherited from FileStore, saved before the persisted_images suffix is
     * appended.
     */
    private final String baseDirectory;

    public PersistedImageCache(Context context){
        super(context);
        baseDirectory = this.baseDir;
        baseDir = baseDir + "/persisted_images";
        File dir = new File(baseDir);
        if (!dir.isDirectory()) {
            // mkdir creates only the last level; if it fails, baseDir falls back to the plain app
            // files directory.
            if (!dir.mkdir()) {
                baseDir = context.getFilesDir().toString();
            }
        }
    }

    protected final void deleteMatchingFiles(String directory, String deletePattern) {
        File fDir = new File(directory);
        String[] fileList = fDir.list();
        if (fileList != null) {
            if (fileList.length != 0) {
                // Loop through all files of the directory.
                for (String innerfile : fileList) {
                    // A null or empty pattern deletes every entry; otherwise any name containing
                    // the pattern matches, so "12" matches both "a_12.png" and "123".
                    if (deletePattern != null && deletePattern.length() > 0) {
                        // Only delete if the pattern matches
                        if (innerfile.contains(deletePattern)) {
                            deleteRecursively(new File(directory + "/" + innerfile));
                        }
                        // Delete all
                    } else {
                        deleteRecursively(new File(directory + "/" + innerfile));
                    }
                }
            }
        }
    }

    protected final boolean deleteFilesOlderThan(File filePath, Date maxAge) {
        // Delete child directories recursively
        if (filePath.isDirectory()) {
            for (String childDir : Objects.requireNonNull(filePath.list())) {
                deleteFilesOlderThan(new File(filePath + "/" + childDir), maxAge);
            }
        }
        // The timestamp goes through formatDotDate and parseCalendar before the comparison, so it
        // is compared only with the precision that round trip keeps.
        Date lastModified = DateUtils.parseCalendar(DateUtils.formatDotDate(filePath.lastModified())).getTime();
        if (lastModified.before(maxAge)) {
            return filePath.delete(); // Delete the current file or empty directory
        }
        return false;
    }

    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof OrderFeed) {
            OrderModel[] allOrders = AppSession.getInstance().getOrders();
            Date maxAge = AppSession.getInstance().getParameters().getOrderDeleteMaxAge();
            Objects.requireNonNull(maxAge);
            deleteStaleOrderFiles(allOrders, maxAge);
        }
        // Deregisters after any notification, including one from another observable, so the
        // cleanup runs at most once per registration.
        observable.deleteObserver(this);
    }

    protected final void deleteStaleOrderFiles(OrderModel[] allOrders, Date maxAge){
        // Collect the TA IDs of all orders
        List<String> allTaIds = new ArrayList<>();
        for (OrderModel orderModel : allOrders) {
            allTaIds.add(orderModel.getTa_id());
        }

        File fDir = new File(baseDir);
        String[] orderDirs = fDir.list();
        ArrayList<String> deleteDirs = new ArrayList<>();
        if (orderDirs != null) {
            for (String orderFile : orderDirs) {
                // Example: orders with ids A and B and directories A and C; only C is cleaned.
                if (!allTaIds.contains(orderFile)){
                    deleteDirs.add(orderFile);
                }
            }
        }

        for (String orderDir : deleteDirs) {
            File orderFile = new File(resolvePath(orderDir + "/forms"));
            // Only the forms subtree of each stale order directory is aged out; the order
            // directory itself stays.
            deleteFilesOlderThan(orderFile, maxAge);
        }
    }

    /**
     * Returns null when the file cannot be opened or decoded; BitmapFactory.decodeStream returns
     * null for data it cannot decode instead of throwing.
     */
    public final Bitmap loadImage(String filePath){
        String fileName = resolvePath(filePath);
        Bitmap picture = null;

        File f = new File(fileName);
        try (FileInputStream fis = new FileInputStream(f)) {
            picture = BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return picture;
    }
}
