package app.forms;

import java.util.List;

/**
 * Verfügbare Anhänge, die heruntergeladen und als Datei bereitstehen
 */

public interface AttachmentHolder {
    void showFile(int position);
    List getAttachmentFileList();
    /**
     * AttachmentDialogController calls this on close, and only when the file list is non-empty.
     */
    void deleteDownloadedAttachments();
    void setAttachmentChangedListener(ItemsCallback callback);
}
