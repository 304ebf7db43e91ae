package app.forms;

import java.io.File;

import va.p_2;
import wa.l_2;
import wa.m_2;

// Orders files newest first by their last modification time
final class ModifiedComparator extends m_2 implements p_2 {
    public static final ModifiedComparator comparator = new ModifiedComparator();

    ModifiedComparator() {
        super(2);
    }

    public final Integer compareFiles(File f1, File f2) {
        l_2.e(f1, "f1");
        l_2.e(f2, "f2");
        return l_2.g(f2.lastModified(), f1.lastModified());
    }

    /**
     * Called from SentFileCache.listSentFiles; both arguments must be File, or the casts throw
     * ClassCastException.
     */
    @Override
    public Object j(Object first, Object second) {
        return compareFiles((File) first, (File) second);
    }
}
