/*
 * Holds the form envelopes of one tour and answers lookups by stop (haltepunkt), by ta id and
 * form, and for envelopes marked for deletion. The envelopes are built from the tour model on
 * first use. Views register a listener per stop. requestEntityUpdates asks the form controller to
 * load the forms of each envelope's entity, and onFormsUploaded stores the uploads in the matching
 * envelopes and calls the listeners of their start and end stops. entityIdsRequested links these
 * two steps: it blocks a second request for an entity until its upload result arrives.
 */
package app.forms;

import app.tour.TourStopCallback;

import com.bosch.app.cosa.model.FormularEnvelope;
import com.bosch.app.cosa.model.FormularUpload;
import com.bosch.app.cosa.model.TourModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.session.AppSession;

public final class TourFormularStore {
    private final TourModel tourModel;
    /**
     * Starts as an immutable empty list and is replaced only when the tour model has envelope
     * data; while it stays empty, every lookup tries the build again.
     */
    private List envelopes;
    /**
     * Maps a stop id to its list of TourStopCallback; a stop without listeners may have no key at
     * all.
     */
    private Map listenersByHaltepunkt;
    /**
     * Entity ids with a load still outstanding; onFormsUploaded removes them again.
     */
    private List entityIdsRequested;

    public TourFormularStore(TourModel tourModel) {
        this.tourModel = tourModel;
        this.envelopes = Collections.emptyList();
        this.listenersByHaltepunkt = new LinkedHashMap();
        this.entityIdsRequested = new ArrayList();
    }

    private final void loadFormularsIfNeeded() {
        if (tourModel.getFormularHuellen() != null && !tourModel.getFormularHuellen().isEmpty()) {
            envelopes = TourEnvelopeBuilder.Companion.getInstance().createEnvelopes(this.tourModel);
        }

    }

    public final void addUploadListener(String haltepunktId, TourStopCallback uploadListener) {
        List listeners;
        if (this.listenersByHaltepunkt.containsKey(haltepunktId)) {
            listeners = (List)this.listenersByHaltepunkt.get(haltepunktId);
            if (listeners != null) {
                // A view registers when bound and when attached, but is listed once.
                if (!listeners.contains(uploadListener)) listeners.add(uploadListener);
                return;
            }
        }

        // Reached for a new stop, or for one whose stored list is null; the list is mutable so
        // later registrations can append to it.
        listenersByHaltepunkt.put(haltepunktId, new ArrayList<>(Arrays.asList(uploadListener)));
    }

    public final void removeUploadListener(String haltepunktId, TourStopCallback uploadListener) {
        List list = (List)this.listenersByHaltepunkt.get(haltepunktId);
        if (list != null) {
            list.remove(uploadListener);
        }
    }

    public final List getEnvelopes() {
        if (this.envelopes.isEmpty()) {
            loadFormularsIfNeeded();
        }
        return this.envelopes;
    }

    public final List getEnvelopesForHaltepunkt(String haltepunktId) {
        if (this.envelopes.isEmpty()) {
            loadFormularsIfNeeded();
        }
        List envelopes = new ArrayList();
        if (this.envelopes.isEmpty()) return envelopes;
        for (FormularEnvelope formularEnvelope : (List<FormularEnvelope>) this.envelopes) {
            if (Objects.equals(formularEnvelope.getHuelle().getStart_hid(), haltepunktId)) {
                envelopes.add(formularEnvelope);
            } else if (Objects.equals(formularEnvelope.getHuelle().getEnd_hid(), haltepunktId)) {
                // This is else-if. An envelope that starts and ends at the same stop is added
                // once.
                envelopes.add(formularEnvelope);
            }
        }
        return envelopes;
    }

    /**
     * Reading clears the to_delete flag on every flagged envelope, including those without a saved
     * document, so a second call returns nothing until flags are set again.
     */
    public final List getEnvelopesToDelete() {
        if (this.envelopes.isEmpty()) {
            loadFormularsIfNeeded();
        }

        List envelopes = new ArrayList();
        if (this.envelopes.isEmpty()) {
            return envelopes;
        }
        for (FormularEnvelope formularEnvelope : (List<FormularEnvelope>) this.envelopes) {
            if (formularEnvelope.getHuelle().getTo_delete()) {
                formularEnvelope.getHuelle().setTo_delete(false);
                if (formularEnvelope.getSavedFormDocumentModel() != null) {
                    envelopes.add(formularEnvelope);
                }
            }
        }
        return envelopes;
    }

    public final List getEnvelopesForTa(String taId, String formIdentifier) {
        if (this.envelopes.isEmpty()) {
            loadFormularsIfNeeded();
        }

        List envelopes = new ArrayList();
        if (this.envelopes.isEmpty()) {
            return envelopes;
        }
        for (FormularEnvelope formularEnvelope : (List<FormularEnvelope>) this.envelopes) {
            // Both conditions must hold: the ta id is among the envelope's ta ids, and the form
            // identifier matches, where Objects.equals treats two nulls as equal.
            if (formularEnvelope.getHuelle().getTa_ids().contains(taId)
                    && Objects.equals(formularEnvelope.getFormIdentifier(), formIdentifier)) {
                envelopes.add(formularEnvelope);
            }
        }
        return envelopes;
    }

    public final List getUploadedFormsForHaltepunkt(String haltepunktId) {
        List uploadedForms = new ArrayList();
        for (FormularEnvelope formularEnvelope : (List<FormularEnvelope>) getEnvelopesForHaltepunkt(haltepunktId)) {
            uploadedForms.addAll(formularEnvelope.getHuelle().getUploaded_forms());
        }
        return uploadedForms;
    }

    /**
     * Works on the envelopes already built and does not start a build. Each envelope with this
     * entity id gets its own new list of the map's values, and checkAndSetFinalState runs after
     * the list is set.
     */
    public final void onFormsUploaded(String entityId, Map uploadedForms) {
        this.entityIdsRequested.remove(entityId);
        List affectedHalts = new ArrayList();
        for (FormularEnvelope formularEnvelope : (List<FormularEnvelope>) this.envelopes) {
            if (Objects.equals(formularEnvelope.getHuelle().getEntity_id(), entityId)) {
                List<FormularUpload> forms = new ArrayList<>();
                forms.addAll(uploadedForms.values());
                formularEnvelope.getHuelle().setUploaded_forms(forms);
                formularEnvelope.getHuelle().checkAndSetFinalState();
                affectedHalts.add(formularEnvelope.getHuelle().getStart_hid());
                affectedHalts.add(formularEnvelope.getHuelle().getEnd_hid());
            }
        }

        // Notify the listeners of every stop touched by the updated envelopes
        for (String haltepunktId : (List<String>) affectedHalts) {
            // A stop that is both start and end of an envelope is in affectedHalts twice, so its
            // listeners are called twice.
            if (this.listenersByHaltepunkt.containsKey(haltepunktId)) {
                List tourStopListeners = (List) this.listenersByHaltepunkt.get(haltepunktId);
                for (TourStopCallback listener : (List<TourStopCallback>) tourStopListeners) {
                    listener.onUploadedFormsChanged();
                }
            }
        }
    }

    /**
     * Uses the stop lookup, so it may build the envelopes first; an entity shared by several
     * envelopes at this stop is requested once.
     */
    public final void requestEntityUpdates(String haltepunktId) {
        for (FormularEnvelope formularEnvelope : (List<FormularEnvelope>) this.getEnvelopesForHaltepunkt(haltepunktId)) {
            if (this.entityIdsRequested.contains(formularEnvelope.getHuelle().getEntity_id())) {
                continue;
            }

            this.entityIdsRequested.add(formularEnvelope.getHuelle().getEntity_id());
            AppSession.getInstance().getFormController().loadHaltepunktForm(formularEnvelope.getHuelle().getEntity_id(), this);
        }
    }
}
