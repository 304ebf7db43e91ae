/*
 * Stores form images of orders in a per-order tree "<ta_id>/forms/<form id>/<item id>/", each file
 * named by its image hash plus an optional image identifier suffix. An image is shown from disk
 * when its file exists and otherwise requested from the session's image downloader with the target
 * file; downloadOrderImages prefetches an order's images the same way. Pictogram results drawn in
 * a form are copied into that tree and registered as FormImageModels on the order. As an observer,
 * it prunes stale order files after an order-feed update, then unregisters itself.
 */
package app.forms;

import android.content.Context;

import app.dialog.ImageReplacementDialog;
import app.data.OrderFeed;
import app.session.AppSession;

import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.FormImageModel;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.PictogramElementModel;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import kotlin.jvm.internal.Intrinsics;

public final class FormImageCache extends PersistedImageCache implements Observer {
    public FormImageCache(Context context) {
        super(context);
    }

    private final String appendImageIdentifier(FormElementModel formElement, String filePath) {
        // When the "imageIdentifier" backend hint is present, it is appended after an underscore:
        // hash ab12 and identifier 3 give ab12_3.
        if (formElement.getBackendHintFilled().containsKey("imageIdentifier")) {
            return filePath + "_" + formElement.getBackendHintFilled().get("imageIdentifier");
        }
        return filePath;
    }

    private final String buildElementPath(FormElementModel formElement) {
        AbstractOrderModel order = formElement.getFormDocumentModel().getAbstractOrderModel();
        return order.getTa_id() + "/forms/" + formElement.getFormDocumentModel().getIdentifier() + "/" + formElement.getIdentifier();
    }

    private final String prepareFile(String filePath) {
        String pathAbsolute = resolvePath(filePath);
        Intrinsics.checkNotNull(pathAbsolute);
        // Everything before the last slash is the folder, and it is created with any missing
        // parents: for "<base>/T1/forms/F/I/h" that is "<base>/T1/forms/F/I".
        CharSequence path = pathAbsolute.subSequence(0, pathAbsolute.lastIndexOf("/"));
        new File(path.toString()).mkdirs();
        return pathAbsolute;
    }

    public final String buildImagePath(String taId, FormImageModel formImage) {
        Intrinsics.checkNotNullParameter(taId, "taId");
        Intrinsics.checkNotNullParameter(formImage, "formImage");
        String imagePath = taId + "/forms/" + formImage.getFormIdentifier() + "/" + formImage.getFormItemIdentifier() + "/" + formImage.getImageHash();
        CharSequence imageIdentifier = formImage.getIdentifier();
        // An empty or null identifier adds no suffix; ta_id T1, form F, item I, hash h and
        // identifier 2 give "T1/forms/F/I/h_2".
        return (imageIdentifier == null || imageIdentifier.length() == 0) ? imagePath : imagePath + "_" + formImage.getIdentifier();
    }

    public final void loadImage(FormImageModel formImage, ImageReplacementDialog imageInFormDialog) {
        Intrinsics.checkNotNullParameter(formImage, "formImage");
        Intrinsics.checkNotNullParameter(imageInFormDialog, "imageInFormDialog");
        // The model's file path is resolved against the base directory, and preparing it also
        // creates its folder.
        File fileImage = new File(prepareFile(formImage.getFilePath()));
        if (fileImage.exists()) {
            imageInFormDialog.showImage(formImage);
        } else {
            // A missing file is requested with the dialog as receiver and the prepared file as its
            // destination.
            AppSession.getInstance().getImageDownloader().requestImage(formImage, imageInFormDialog, fileImage);
        }
    }

    public final void loadImages(List formImages, ImageReplacementDialog imageInFormDialog) {
        Intrinsics.checkNotNullParameter(formImages, "formImages");
        Intrinsics.checkNotNullParameter(imageInFormDialog, "imageInFormDialog");
        // Both branches end in loadImage for each image.
        if (formImages.size() == 1) {
            loadImage((FormImageModel) formImages.get(0), imageInFormDialog);
        } else {
            Iterator it = formImages.iterator();
            while (it.hasNext()) {
                FormImageModel image = (FormImageModel) it.next();
                // Each image is shown from disk, or requested when its file is not there yet.
                loadImage(image, imageInFormDialog);
            }
        }
    }

    @Override
    public void update(Observable daoRemote, Object arg) {
        Intrinsics.checkNotNullParameter(daoRemote, "daoRemote");
        // Only order-feed notifications, and only once parameters are loaded, pass the current
        // orders and the configured order-delete max age to deleteStaleOrderFiles.
        if ((daoRemote instanceof OrderFeed) && AppSession.getInstance().getParameters() != null) {
            OrderModel[] value = AppSession.getInstance().getOrders();
            Intrinsics.checkNotNullExpressionValue(value, "getOrderModels(...)");
            Date date = AppSession.getInstance().getParameters().getOrderDeleteMaxAge();
            Intrinsics.checkNotNull(date);
            deleteStaleOrderFiles(value, date);
        }
        // Unregisters after any notification, even one that did no pruning, so this runs at most
        // once per registration.
        daoRemote.deleteObserver(this);
    }

    public final void downloadOrderImages(OrderModel orderModel) {
        Intrinsics.checkNotNullParameter(orderModel, "orderModel");
        // Each image without a file on disk is requested with no dialog to show it.
        Iterator it = orderModel.getFormImageModels().iterator();
        while (it.hasNext()) {
            FormImageModel formImage = (FormImageModel) it.next();
            String taId = orderModel.getTa_id();
            Intrinsics.checkNotNullExpressionValue(taId, "getTa_id(...)");
            Intrinsics.checkNotNull(formImage);
            String destinationPath = buildImagePath(taId, formImage);
            String fullPath = prepareFile(destinationPath);
            File image = new File(fullPath);
            if (!image.exists()) {
                AppSession.getInstance().getImageDownloader().requestImage(formImage, null, image);
            }
        }
    }

    public final void storePictogramResults(String taId, FormDocumentModel formDocumentModel) {
        Intrinsics.checkNotNullParameter(taId, "taId");
        Intrinsics.checkNotNullParameter(formDocumentModel, "formDocumentModel");
        // Skipped when there is no order id or the form type is "generic".
        if (taId.length() == 0 || Intrinsics.areEqual(formDocumentModel.getType(), "generic")) {
            return;
        }
        for (FormElementModel formElement : formDocumentModel.getAllFormElements()) {
            if (formElement instanceof PictogramElementModel) {
                PictogramElementModel pictogram = (PictogramElementModel) formElement;
                // Only pictograms with a result are stored.
                if (pictogram.getResult() != null) {
                    String sourcePath = pictogram.getResultFile();
                    String relativePath = buildElementPath(formElement);
                    // The element folder and its parents are created directly; resolvePath only
                    // handles the base directory itself.
                    File ph = new File(this.baseDir + "/" + relativePath);
                    if (!ph.isDirectory()) {
                        ph.mkdirs();
                    }
                    String absolutePath = resolvePath(relativePath);
                    Intrinsics.checkNotNullExpressionValue(absolutePath, "getFilePath(...)");
                    String imageIdentifier = (String) pictogram.getBackendHintFilled().get("imageIdentifier");
                    // Runs deleteMatchingFiles on the element folder with the pictogram's
                    // identifier before the new copy is written.
                    deleteMatchingFiles(absolutePath, imageIdentifier);
                    String itemHash = pictogram.getHash();
                    Intrinsics.checkNotNullExpressionValue(itemHash, "getHash(...)");
                    String imagePath = relativePath + "/" + appendImageIdentifier(formElement, itemHash);
                    String resolvedImagePath = resolvePath(imagePath);
                    // Overwrites any existing target, copying with an 8 KB buffer.
                    kotlin.io.FilesKt.copyTo(new File(sourcePath), new File(resolvedImagePath), true, 8192);
                    FormImageModel imageModelPictogram = formElement.createFormImageModel();
                    String imageHash = ((PictogramElementModel) formElement).getHash();
                    Intrinsics.checkNotNullExpressionValue(imageHash, "getHash(...)");
                    imageModelPictogram.setImageHash(imageHash);
                    AbstractOrderModel abstractOrderModel = formDocumentModel.getAbstractOrderModel();
                    // The model is added to the form's own order when its ta_id matches.
                    if (abstractOrderModel != null && Intrinsics.areEqual(abstractOrderModel.getTa_id(), taId)) {
                        abstractOrderModel.addFormImageModel(imageModelPictogram);
                    }
                    AbstractOrderModel orderModel = AppSession.getInstance().getOrder(taId);
                    // The session's order with that id also gets the model when it is a different
                    // object, so both copies hold it.
                    if (orderModel != null && !Intrinsics.areEqual(orderModel, abstractOrderModel)) {
                        orderModel.addFormImageModel(imageModelPictogram);
                    }
                }
            }
        }
    }

    public final boolean deleteFormFiles(String taId) {
        Intrinsics.checkNotNullParameter(taId, "taId");
        // Removes one order's whole forms tree; false if the root could not be deleted, including
        // when it does not exist.
        String path = resolvePath(taId + "/forms");
        return deleteRecursively(new File(path));
    }
}
