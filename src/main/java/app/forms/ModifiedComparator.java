/*
 * Exposes this ordering as one shared Kotlin two-argument function, so SentFileCache can sort with
 * it where a Function2 is expected.
 */
package app.forms;

import java.io.File;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Orders files newest first by their last modification time
final class ModifiedComparator extends Lambda implements Function2 {
    public static final ModifiedComparator comparator = new ModifiedComparator();

    ModifiedComparator() {
        super(2);
    }

    public final Integer compareFiles(File f1, File f2) {
        Intrinsics.checkNotNullParameter(f1, "f1");
        Intrinsics.checkNotNullParameter(f2, "f2");
        // Swapped arguments: a file modified at 500 against one at 300 yields -1, so the 500 one
        // sorts first.
        return Intrinsics.compare(f2.lastModified(), f1.lastModified());
    }

    @Override
    public Object invoke(Object first, Object second) {
        return compareFiles((File) first, (File) second);
    }
}
