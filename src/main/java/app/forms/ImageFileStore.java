package app.forms;

import android.content.Context;

import java.io.File;
import java.util.regex.Pattern;

/**
 * FileStore of the form images (and drawing models) under filesDir/images, each file named by its
 * hash. With a prefix every name is prefixed, e.g. "draw_model_" for the drawing models.
 */
public class ImageFileStore extends FileStore {
    /**
     * Names of image files: an optional "draw_model_", an optional "yyyyMMddHHmmss_" and a hex hash.
     */
    private static final Pattern IMAGE_NAME = Pattern.compile("(draw_model_)?(\\d{14}_)?[0-9a-fA-F]{32,64}");
    private final String prefix;

    public ImageFileStore(Context context) {
        this(context, "");
    }

    public ImageFileStore(Context context, String prefix) {
        super(context);
        this.prefix = prefix == null ? "" : prefix;
        if (baseDir != null) {
            baseDir = baseDir + "/images";
        }
    }

    @Override
    public String resolvePath(String path) {
        return super.resolvePath(prefix + path);
    }

    public File fileFor(String hash) {
        return new File(resolvePath(hash));
    }

    public boolean existsIn(String hash, String prefix) {
        return new File(super.resolvePath(prefix + hash)).exists();
    }

    /**
     * Moves image files that older versions kept directly in filesDir into the images folder.
     */
    public void migrateFiles() {
        if (appContext == null) return;
        File[] files = appContext.getFilesDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && IMAGE_NAME.matcher(file.getName()).matches()) {
                File target = new File(super.resolvePath(file.getName()));
                if (!target.exists()) {
                    file.renameTo(target);
                }
            }
        }
    }
}
