/*
 * Persists one form document as JSON under a forms subdirectory of the FileStore base directory,
 * keeping earlier saves as numbered old_ versions. It also purges stale forms together with their
 * images. Saving builds the result JSON into the inherited payload on a new thread, then renames
 * any existing file to the next free old_<id>_<n> slot before writing; a failed write renames it
 * back. Loading goes through loadObject, whose onObjectRead callback restores the parsed state
 * into the document and registers it with FormController. Deleting first collects the old versions
 * and the image files they reference, then deletes the form and its current images, and removes
 * the collected files only if that delete succeeded.
 */
package app.forms;

import android.content.Context;
import android.util.Log;

import com.bosch.app.cosa.controller.TourController;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.config2.FormJsonParser;
import app.util.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FormFileStore extends FileStore {
    /**
     * May be null: restoreForm then does nothing, and deleteForm then only removes the file.
     */
    private FormDocumentModel formDocument; // object that should be serialized
    private String formIdentifier;

    public FormFileStore(Context context, FormDocumentModel formDocument, String formIdentifier) {
        super(context);
        this.formDocument = formDocument;
        this.formIdentifier = formIdentifier;
        // Appended after super(context), so every path this store resolves lies under the forms
        // subdirectory.
        baseDir += "/forms";
    }

    // Restore the form from the read JSON and register it with the form controller
    protected void restoreForm(String data) {
        if (formDocument != null) {
            FormJsonParser p = new FormJsonParser(data);
            // The parsed state fills the existing document in place, and that same object is then
            // registered for the identifier.
            p.restoreFormState(formDocument);
            FormController.getInstance().setDocumentForTempId(formIdentifier, formDocument);
        }
    }

    // load the file, so that onObjectRead is called
    public void loadIfPresent() {
        // Does nothing when no file exists for the identifier, so the document keeps its current
        // state.
        if (hasFile(formIdentifier))
            loadObject(formIdentifier);
    }

    // save form asynchronously
    public void saveAsync() {
        // Captured in locals so that the background thread saves under this store's identifier.
        final FormFileStore thisStore = this;
        final String ident = formIdentifier;

        // Each call starts its own thread; the class-wide lock in saveForm makes concurrent saves
        // rename old versions one after another.
        new Thread(() -> thisStore.saveForm(ident)).start();
    }

    @Override
    public boolean deleteFile(String identifier) {
        // Old versions and their images are gathered before the delete, because collectAttachments
        // reads the old_ files' JSON.
        List<File> files = new ArrayList<>();
        this.collectAttachments("old_" + identifier, 0, files);
        boolean success = this.deleteFormById(identifier);
        // Collected files are removed only after the current form and its images are gone; if that
        // delete fails, they stay.
        if (success) { // Formular hat sich erfolgreich gelöscht
            for (final File file : files) {
                file.delete();
            }
        }
        return success;
    }

    // Delete forms older than borderline that belong to none of the given orders
    public String purgeOrderForms(Date borderline, OrderModel[] orderModels) {
        // Nothing is purged when no orders are given, so an empty order list never wipes all
        // forms.
        if (orderModels != null && orderModels.length > 0) {
            try {
                String[] names = listNames(baseDir);
                if (names != null && names.length > 0) {
                    for (final String name : names) {
                        // File age is the modification time reduced to a dotted day and parsed
                        // back, so only the day is compared with borderline.
                        String fileDate = DateUtils.formatDotDate(new File(baseDir + "/" + name).lastModified());
                        Calendar cal = DateUtils.parseCalendar(fileDate);
                        if (cal.getTime().before(borderline)) {
                            boolean found = false;
                            for (final OrderModel order : orderModels) {
                                // A file is kept when its name ends with "_" plus any given
                                // order's Ta_id; for example, form_123 is kept for Ta_id 123.
                                if (name.endsWith("_" + order.getTa_id()))
                                    found = true;
                            }
                            if (!found) {
                                // The stored JSON is parsed into a fresh document only to learn
                                // which image hashes deleteForm must remove.
                                String json = (String) loadObjectSilently(name);
                                FormDocumentModel form = new FormDocumentModel();
                                FormJsonParser parser = new FormJsonParser(json);
                                parser.restoreFormState(form);

                                List<File> files = new ArrayList<>();
                                this.collectAttachments("old_" + name, 0, files);
                                boolean success = this.deleteForm(form, name);
                                if (success) { // Formular hat sich erfolgreich gelöscht
                                    for (final File file : files) {
                                        file.delete();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the purge for all remaining files and is only recorded with
                // Crashlytics.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return "";
    }

    // Delete forms older than borderline that belong to none of the tours or their orders
    public void purgeTourForms(Date borderline, TourController tourController) {
        // Nothing is purged when the controller has no tours.
        if (tourController.getTours() != null && tourController.getTours().size() > 0) {
            try {
                List<String> names = findOutdatedFiles(borderline);
                for (final String name : names) {
                    boolean found = false;
                    for (final TourModel tour : (List<TourModel>) tourController.getTours()) {
                        String tourNumber = tour.getPlainTournummer();
                        // A file is kept when its name contains a tour number other than "0", or
                        // else any Ta_id of that tour's orders; the outer loop stops at the first
                        // tour that matches.
                        if (!tourNumber.equals("0") && name.contains(tourNumber)) {
                            found = true;
                        }
                        else {
                            for (final TourOrderModel order : tour.getOrders()) {
                                if (name.contains(order.getTa_id())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (found)
                            break;
                    }
                    if (!found) {
                        String json = (String) loadObjectSilently(name);
                        FormDocumentModel form = new FormDocumentModel();
                        FormJsonParser parser = new FormJsonParser(json);
                        parser.restoreFormState(form);

                        List<File> files = new ArrayList<>();
                        this.collectAttachments("old_" + name, 0, files);
                        boolean success = this.deleteForm(form, name);
                        if (success) { // Formular hat sich erfolgreich gelöscht
                            for (final File file : files) {
                                file.delete();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    // Builds the form's JSON and saves it to file
    private void saveForm(String identifier) {
        // Built with empty text, since the parser is only used here to build JSON.
        FormJsonParser p = new FormJsonParser("");

        try {
            // Runs before the switch so that the document is ready for buildResultJson.
            formDocument.prepareSerialization();
            // The type chooses the IDs written into the result. Car uses the order Ta_id and the
            // car id, generic uses fixed "-2" and "0", and haltepunkt adds the tour number derived
            // from the tour name and requires a TourOrderModel. Every other type uses
            // getTaIdForOrderForm.
            switch (formDocument.getType()) {
                case "car":
                    payload = p.buildResultJson(formDocument,
                            formDocument.getAbstractOrderModel().getTa_id(),
                            formDocument.getAbstractOrderModel().getPkwId(),
                            null,
                            false,
                            true,
                            "saveFormCar",
                            null);
                    break;
                case "generic":
                    payload = p.buildResultJson(formDocument,
                            "-2",
                            "0",
                            null,
                            false,
                            true,
                            "saveFormGeneric",
                            null);
                    break;
                case "haltepunkt":
                    payload = p.buildResultJson(formDocument,
                            formDocument.getAbstractOrderModel().getTa_id(),
                            "0",
                            ((TourOrderModel) formDocument.getAbstractOrderModel()).getTournummerFromTourname(),
                            false,
                            true,
                            "saveFormHaltepunkt",
                            null);
                    break;
                default:
                    payload = p.buildResultJson(formDocument,
                            formDocument.getAbstractOrderModel().getTaIdForOrderForm(),
                            "0",
                            null,
                            false,
                            true,
                            "saveFormDefault",
                            null);
                    break;
            }
            // Writes payload, which the switch above has just set. Saves of other stores wait, so
            // that the old versions are renamed in turn.
            synchronized (FormFileStore.class) {
                saveObject(identifier);
            }
        } catch (Exception e) {
            // Any failure while building or writing is only recorded, so the caller of saveAsync
            // never learns of it.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Bekommt ein FormDocumentModel und die zugehörige ID
    private boolean deleteForm(FormDocumentModel formDocument, String ident) {
        if (formDocument != null) {
            // Each image hash of the document is deleted from the image store; a failure is only
            // logged and does not stop the form file from being deleted.
            List<String> allHashs = formDocument.getImageHashs();
            ImageFileStore imageStore = new ImageFileStore(appContext);

            for (String hash : allHashs) {

                boolean deleted = imageStore.deleteFile(hash);
                if (!deleted) {
                    Log.e("DeleteForm", "Bildanhang kann nicht gelöscht werden. Formular: " + formDocument.getTitle() + " Bild-Hash: " + hash);
                }

                imageStore.existsIn(hash, "draw_model_");
            }
        }

        // The form file is deleted even when the document is null or some images remain, and this
        // result alone is returned.
        return super.deleteFile(ident);
    }

    private boolean deleteFormById(String ident) {
        return deleteForm(formDocument, ident);
    }

    @Override
    protected void onObjectRead(Object data) {
        // The data read by loadObject is cast to the JSON string.
        restoreForm((String)data);
    }

    /**
     * Returns the names of files in the forms directory whose last modification falls on a day
     * before borderline; files whose date does not parse are skipped.
     */
    private List findOutdatedFiles(Date borderline) {
        List result = new ArrayList();
        String[] names = listNames(baseDir);
        if (names != null && names.length > 0) {
            for (final String name : names) {
                String fileDate = DateUtils.formatDotDate(new File(baseDir + "/" + name).lastModified());
                Calendar cal = DateUtils.parseCalendar(fileDate);
                if (cal != null && cal.getTime().before(borderline)) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    // Collects the old versions of a form and their image files
    private void collectAttachments(String identifier, int num, List paths) {
        // Walks old_<id>_0, old_<id>_1 and so on by recursion and stops at the first missing
        // number. For example, with old_f_0 and old_f_1 present, both files and their images are
        // added, then old_f_2 is missing and the walk ends.
        String name = identifier + "_" + num;

        String path = resolvePath(name);
        File file = new File(path);
        if (file.exists()) {
            paths.add(file);

            String json = (String) loadObjectSilently(name);
            List<String> hashList = null;
            try {
                FormJsonParser parser = new FormJsonParser(json);
                // Every non-empty item value is treated as an image hash and its file is added. A
                // NullPointerException while parsing is recorded, and the walk still goes on to
                // the next version.
                hashList = parser.collectAllItemValues();
                for (final String hash : hashList) {
                    if (!hash.equals("")) {
                        ImageFileStore imageFileStore = new ImageFileStore(appContext);
                        paths.add(imageFileStore.fileFor(hash));
                    }
                }
            }
            catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            collectAttachments(identifier, num + 1, paths);
        }
    }

    /**
     * Returns the lowest unused old_ slot; with old_f_0 and old_f_1 present, it returns the file
     * for old_f_2.
     */
    private File nextOldFile(String identifier) {
        int num = 0;
        String path = resolvePath("old_" + identifier + "_" + num);
        File file = new File(path);
        while (file.exists()) {
            num++;
            path = resolvePath("old_" + identifier + "_" + num);
            file = new File(path);
        }
        return file;
    }

    @Override
    public void saveObject(String identifier) {
        String path = resolvePath(identifier);
        File file = new File(path);
        File old = null;
        // The current file is moved to the next old_ slot before writing, so each save keeps the
        // previous version.
        if (file.exists()) {
            old = nextOldFile(identifier);
            file.renameTo(old);
        }
        try {
            super.saveObject(identifier);
        }
        catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            // On a failed write the previous version is moved back into place, and onObjectWritten
            // is still called.
            if (old != null) {
                old.renameTo(file);
            }
            onObjectWritten();
        }
    }
}
