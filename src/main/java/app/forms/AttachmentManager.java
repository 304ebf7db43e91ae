/*
 * Keeps a local copy of the attachment files the server lists, under the store's base directory
 * plus "/files", and opens them in another app. requestFileList queues a GET for the list with
 * this object as listener. publishResult hands a successful list response to syncFileList.
 * syncFileList rebuilds the in-memory name list, queues downloads for files whose server time is
 * newer than the local copy, and deletes files that were listed before but not any more. showFile
 * and getFileName read that same list by index, so an index is valid only for the list built by
 * the constructor or by the latest sync.
 */
package app.forms;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.parser.JsonBaseParser;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.push.ResultListener;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.session.AppSession;
import app.util.DateUtils;
import app.util.ViewUtils;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.Attachment;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.SessionManager;

import de.adac.porta.II.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentManager extends FileStore implements ResultListener, AttachmentHolder {

	public enum FileType {
		PDF,
		IMG,
		OTHER
	}

	/**
	 * Result code that publishResult uses to recognise a file-list response; only responses
	 * carrying it are parsed.
	 */
	private static int FILES_REQUEST_CODE = 121212121;
	private static int DELETE_REQUEST_CODE = 121212123;
	/**
	 * File names relative to the attachment directory. The list is filled from the directory
	 * listing at construction and rebuilt in place on each sync; getFiles hands out this same list
	 * object, so callers see later syncs.
	 */
	private List attachmentFiles;

	/**
	 * The base directory is changed before listing, so the first names come from the files
	 * subdirectory; a null listing gives an empty list.
	 */
	public AttachmentManager(Context context){
		super(context);
		baseDir = baseDir + "/files";
		String[] files = this.listNames(baseDir);
		if (files != null){
			attachmentFiles = new ArrayList<String>(Arrays.asList(files));
		} else {
			attachmentFiles = new ArrayList<String>();
		}
	}

	private void syncFileList(String responseText){
		// The response body is read as a JSON array of objects with "filename" and an ISO
		// "last_modified"; for a duplicate filename the map keeps the date of the last entry.
		JsonBaseParser parser = new JsonBaseParser(responseText) {
			@Override
			public Object parse() throws JSONException {
				Map<String, Date> fileMap = new HashMap<>();

				JSONArray serverFiles = new JSONArray(json);

				for (int i = 0; i < serverFiles.length(); i++) {
					JSONObject file = serverFiles.getJSONObject(i);
					fileMap.put(file.getString("filename"), DateUtils.parseIsoDate(file.getString("last_modified")));
				}

				return fileMap;
			}
		};

		Map<String, Date> serverFileMap;
		try {
			serverFileMap = (Map<String, Date>)parser.parse();
		} catch (JSONException e) {
			// A malformed response leaves the current list and the local files untouched.
			e.printStackTrace();
			return;
		}

		// Keep a copy of the current list, to remove files that are no longer active
		List prevTournummerList = new ArrayList<String>(attachmentFiles);

		// Refresh all local files from the server list (check, if we need to download files again, because they changed!)
		attachmentFiles.clear();
		for (Map.Entry<String, Date> entry : serverFileMap.entrySet()) {
			// Only accept names that resolve to a file inside the attachment directory
			if (!isInsideBaseDir(resolvePath(entry.getKey()))) {
				continue;
			}

			// Get the existing file
			File localFile = new File(resolvePath(entry.getKey()));
			// File.lastModified returns 0 for a missing file, so a file never downloaded gets the
			// epoch as its date and is requested below whenever the server date is later.
			Date localFileModified = new Date(localFile.lastModified());

			// Always insert the attachment into the current list
			attachmentFiles.add(entry.getKey());

			// Request the download, if the existing file is older than the remote file
			if (localFileModified.before(entry.getValue())) {
				requestAttachmentDownload(entry.getKey());
			}
		}

		// Remove all local files, that are no longer active
		for (Object oldFile : prevTournummerList){
			// A name is deleted only if it was in the list before this sync, is missing from the
			// new list and still resolves inside the directory; files on disk that were never in
			// the list are left alone.
			if (!(attachmentFiles.contains((String) oldFile)) && isInsideBaseDir(resolvePath((String) oldFile))){
				deletePath(resolvePath((String)oldFile));
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
	 * appended so that base "/x/files" rejects a target such as "/x/files2/a", and the base
	 * directory itself does not count as inside. An IOException also counts as outside.
	 */
	private boolean isInsideBaseDir(String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Passes the server name as the file name, which requestFile appends to the files URL, and the
	 * resolved local path as the place to save the response; no listener is set on this request.
	 */
	private void requestAttachmentDownload(String requestKey){
		String targetPath = resolvePath(requestKey);

		requestFile(null, null, requestKey, DELETE_REQUEST_CODE, null, targetPath);
	}

	/**
	 * Example: base "u", entity type T and identifier "7" give "u/T/7", using the enum's toString.
	 */
	private String buildFileUrl(String fileUrl, Attachment.ENTITY_TYPE eInstance, String identifier){
		return fileUrl + "/" + eInstance.toString() + "/" + identifier;
	}

	/**
	 * The content URI comes from the FileProvider authority, so getUriForFile throws
	 * IllegalArgumentException for a file outside the paths that provider shares. The read flag
	 * lets the receiving app open the URI, and NEW_TASK lets the activity be started outside an
	 * existing task.
	 */
	public void openFile(File file){

		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		Intent newIntent = new Intent(Intent.ACTION_VIEW);
		final MainActivity mainActivity = MainActivity.getInstance();
		String mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath()));
		Uri uri = FileProvider.getUriForFile(mainActivity, "de.adac.porta.II.provider", file);
		newIntent.setDataAndType(uri, mimeType);
		// Enable, now for the temporary folder.
		newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			mainActivity.startActivity(newIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mainActivity, "Ungültiger Dateityp. Die Datei kann nicht angezeigt werden.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Queues the list request with no entity segment and this object as listener, so the answer
	 * arrives in publishResult.
	 */
	public void requestFileList(){
		requestFiles(null, "", FILES_REQUEST_CODE, this);
	}

	@Override
	public void setAttachmentChangedListener(ItemsCallback callback) {

	}

	@Override
	public void publishResult(ResponseData response, SecurityHeader headers) {
		// Covers both a missing response (requestFiles sends one when parameters are not loaded)
		// and an unsuccessful one; the toast is posted to the UI thread.
		if (response == null || !response.isSuccessful()){
			ViewUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The answer can arrive after the activity is gone; then no message is shown.
					if (MainActivity.getInstance() != null)
						Toast.makeText(MainActivity.getInstance(), R.string.files_could_not_be_fetched, Toast.LENGTH_LONG).show();
				}
			});

		} else {
			// Successful responses with any other result code are ignored here.
			if (response.getResultCode() == FILES_REQUEST_CODE) {
				syncFileList(response.getMessage());
			}
		}
	}

	@Override
	public void showFile(int index) {
		String targetPath = resolvePath(getFileName(index));

		openFile(new File(targetPath));
	}

	/**
	 * The entity segment is added only when a type and a non-empty identifier are both given.
	 * setSaveToFile makes the body go to the path in requestKey instead of being delivered as
	 * text.
	 */
	public void requestFile(Attachment.ENTITY_TYPE eInstance, String identifier,
							String fileName, int requestCode, ResultListener consumer,
							String requestKey) {
		ParameterModel parameters = AppSession.getInstance().getParameters();
		String endpoint = parameters.getUrl(ParameterModel.URL_TYPE.FILES);
		String url = endpoint;
		if (eInstance != null && identifier != null && !identifier.equals("")) {
			url = buildFileUrl(url, eInstance, identifier);
		}
		ApiRequest request = new ApiRequest();
		request.setUrl(url + "/" + fileName);
		request.setRequestCode(requestCode);
		request.setSaveToFile(true);
		request.setMethod(NetworkTask.HttpMethod.GET);
		request.setFilePath(requestKey); // Set this, so the interface class knows where to save the request to
		if (consumer != null) {
			request.setListener(consumer);
		}
		SessionManager.getInstance().getNetworkAgent().enqueue(request);
	}

	/**
	 * Only the text from the last dot on is compared, case-sensitively: "scan.v2.pdf" is PDF,
	 * while "photo.JPG" and a name without a dot are OTHER.
	 */
	public FileType getFileType(String file){
		if (!file.contains(".")){
			return FileType.OTHER;
		}
		String fileType = file.substring(file.lastIndexOf("."));
		switch (fileType){
			case ".pdf":
				return FileType.PDF;
			case ".jpeg":
			case ".jpg":
			case ".png":
				return FileType.IMG;
		}

		return FileType.OTHER;
	}

	@Override
	public List getAttachmentFileList(){
		return getFiles();
	}

	@Override
	public void deleteDownloadedAttachments() {

	}

	public List getFiles(){
		return this.attachmentFiles;
	}

	/**
	 * When no parameters are loaded, nothing is queued and the consumer is called at once with a
	 * null response.
	 */
	public void requestFiles(Attachment.ENTITY_TYPE eInstance, String identifier, int requestCode, ResultListener consumer) {
		ParameterModel parameters = AppSession.getInstance().getParameters();
		if (parameters != null) {
			String endpoint = parameters.getUrl(ParameterModel.URL_TYPE.FILES);
			String url = endpoint;
			if (eInstance != null && identifier != null && !identifier.equals("")) {
				url = buildFileUrl(url, eInstance, identifier);
			}
			ApiRequest request = new ApiRequest();
			request.setUrl(url);
			request.setRequestCode(requestCode);
			request.setListener(consumer);
			request.setMethod(NetworkTask.HttpMethod.GET);
			SessionManager.getInstance().getNetworkAgent().enqueue(request);
		} else {
			consumer.publishResult(null, null);
		}
	}

	/**
	 * On an empty list this returns an empty string instead of failing; on a non-empty list, an
	 * index outside its range makes the list throw IndexOutOfBoundsException.
	 */
	public String getFileName(int position){
		if (attachmentFiles.size() > 0) {
			return (String)attachmentFiles.get(position);
		} else {
			return "";
		}
	}
}
