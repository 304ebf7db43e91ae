/*
 * Keeps attachment files for an owner entity in an attachments folder under the store's base
 * directory, each named from owner type, owner id and attachment id. The single shared instance
 * hands download and listing requests to its AttachmentManager and receives responses to its own
 * downloads through publishResult. publishResult maps the response location back to a local path
 * and opens that file. downloadAttachment and publishResult must use the same request code, or the
 * second step never runs.
 */
package app.forms;

import app.config2.AttachmentParser;
import app.push.ResultListener;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.session.AppSession;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.Attachment;
import com.bosch.app.cosa.model.ParameterModel;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class AttachmentCache implements ResultListener {
    private static AttachmentCache instance;
    private AttachmentManager store;
    public static int downloadRequestCode = 190695;

    private static int uploadResultCode = 240793;

    private AttachmentCache() {
        this.store = new AttachmentManager(MainActivity.getInstance());
    }

    private String buildFileName(Attachment.ENTITY_TYPE ownerType, String pid, String attachmentId) {
        // The enum's name gives the first part, so a pid of 12 and an attachment id of 7 give
        // "<type>_12_7".
        return ownerType + "_" + pid + "_" + attachmentId;
    }

    private String getAttachmentDir() {
        File attachmentDir = new File(this.store.resolvePath("attachments"));
        // Creates the folder if it is missing; when it is neither a directory nor creatable, the
        // empty string comes back, and callers then build paths starting at "/".
        if (attachmentDir.isDirectory() || attachmentDir.mkdir()) {
            return attachmentDir.getAbsolutePath();
        }
        return "";
    }

    private String getFilePathForUrl(String location) {
        String filesUrl = AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.FILES);
        // Drops the files URL and its slash, then turns the remaining slashes into underscores, so
        // "<files url>/A/12/7" becomes "A_12_7", the same name buildFileName gives for owner A,
        // pid 12 and attachment 7.
        String replace = location.replace(filesUrl + "/", "");
        String attachmentId = replace.replace("/", "_");
        return getAttachmentDir() + "/" + attachmentId;
    }

    public static AttachmentCache getInstance() {
        // Created on the first call and reused afterwards.
        if (instance == null) {
            instance = new AttachmentCache();
        }
        return instance;
    }

    public void deleteAttachment(Attachment.ENTITY_TYPE ownerType, String pid, String attachmentId) {
        String fileName = buildFileName(ownerType, pid, attachmentId);
        String fullPath = getAttachmentDir() + "/" + fileName;
        FileStore.deletePath(fullPath);
    }

    public void downloadAttachment(Attachment.ENTITY_TYPE ownerType, String pid, String attachmentId) {
        String fileName = buildFileName(ownerType, pid, attachmentId);
        String fullPath = getAttachmentDir() + "/" + fileName;
        // Registers this cache as the listener, with the same code that publishResult checks, and
        // passes the local target path.
        this.store.requestFile(ownerType, pid, attachmentId, uploadResultCode, this, fullPath);
    }

    public void loadAttachment(Attachment.ENTITY_TYPE ownerType, String pid, ResultListener resultListener) {
        // Unlike downloadAttachment, the caller's listener gets the response, tagged with
        // downloadRequestCode.
        this.store.requestFiles(ownerType, pid, downloadRequestCode, resultListener);
    }

    public List listAttachments(String jsonRaw) {
        AttachmentParser parser = new AttachmentParser(jsonRaw);
        Attachment[] attachments = parser.parse();
        // The list is a fixed-size view over the parsed array.
        return Arrays.asList(attachments);
    }

    @Override
    public void publishResult(ResponseData resp, SecurityHeader header) {
        if (resp == null) {
            return;
        }
        // Failed responses and any carrying another result code are ignored.
        if (!resp.isSuccessful() || resp.getResultCode() != uploadResultCode) {
            return;
        }
        String location = resp.getLocation();
        String fullPath = getFilePathForUrl(location);
        File file = new File(fullPath);
        this.store.openFile(file);
    }
}
