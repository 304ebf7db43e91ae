package app.tour;

/**
 * Told by TourFormularStore when the uploaded forms of a tour stop have changed.
 */
public interface TourStopCallback {
    void onUploadedFormsChanged();
}
