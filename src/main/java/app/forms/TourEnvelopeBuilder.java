/*
 * Turns a tour's envelope groups into FormularEnvelope objects. For each document key in the
 * tour's map, the key's envelopes are processed only if FormController finds a document for that
 * key. For each such envelope, the tour's orders whose ta_id appears in the envelope's ta_ids are
 * collected. The result follows the map's iteration order, then each key's list order. A single
 * shared builder is created lazily by the Companion through double-checked locking on the volatile
 * field.
 */
package app.forms;

import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.FormularEnvelope;
import com.bosch.app.cosa.model.FormularHuelle;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Builder class for TourEnvelope models.
 */
public final class TourEnvelopeBuilder {
    /**
     * Companion Object to support singleton functionality.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Volatile, so that a builder published by one thread is fully visible to threads that read
     * the field without the lock.
     */
    private static volatile TourEnvelopeBuilder instance;

    /**
     * method to return singleton instance of builder.
     *
     * @return TourEnvelopeBuilder singleton instance
     */
    public static final TourEnvelopeBuilder getInstance() {
        // Returns null until Companion.getInstance or setInstance has stored a builder.
        return instance;
    }

    /**
     * method to set singleton instance
     * @param tourEnvelopeBuilder instance
     */
    public static final void setInstance(TourEnvelopeBuilder tourEnvelopeBuilder) {
        instance = tourEnvelopeBuilder;
    }

    /**
     * Throws if tourModel is null, or if the map or an order's ta_id is null. A key without a
     * matching document contributes nothing.
     */
    public final List createEnvelopes(TourModel tourModel) {
        Intrinsics.checkNotNullParameter(tourModel, "tourModel");
        List formularEnvelopes = new ArrayList();
        Map<String, List<FormularHuelle>> formularHuellen = tourModel.getFormularHuellen();
        Intrinsics.checkNotNullExpressionValue(formularHuellen, "getFormularHuellen(...)");
        for (Map.Entry<String, List<FormularHuelle>> entry : formularHuellen.entrySet()) {
            // The second argument to findDocument is true. Only a non-null result lets this key's
            // envelopes through.
            if (FormController.getInstance().findDocument((String) entry.getKey(), true) != null) {
                for (FormularHuelle formularHuelle : entry.getValue()) {
                    List orderList = new ArrayList();
                    for (TourOrderModel order : tourModel.getOrders()) {
                        // An order joins this envelope when its ta_id is contained in the
                        // envelope's ta_ids. For example, ta_ids {"A","C"} with orders A, B and C
                        // select A and C.
                        Iterable ta_ids = (Iterable) formularHuelle.getTa_ids();
                        String ta_id = order.getTa_id();
                        Intrinsics.checkNotNullExpressionValue(ta_id, "getTa_id(...)");
                        if (CollectionsKt.contains(ta_ids, ta_id)) {
                            Intrinsics.checkNotNull(order);
                            orderList.add(order);
                        }
                    }
                    // The result is discarded; the envelope is added even without matching orders.
                    orderList.isEmpty();
                    Intrinsics.checkNotNull(formularHuelle);
                    Object key = entry.getKey();
                    Intrinsics.checkNotNullExpressionValue(key, "<get-key>(...)");
                    String str = (String) key;
                    // Each envelope is paired with its map key, its matched orders and the tour
                    // itself.
                    formularEnvelopes.add(new FormularEnvelope(formularHuelle, str, orderList, tourModel));
                }
            }
        }
        return formularEnvelopes;
    }

    /**
     * Companion class.
     * Holds the lazily created singleton instance.
     */
    public static final class Companion {

        /**
         * Delegates to the private constructor; this public form is what the static Companion
         * field calls.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Constructor for Companion class.
         */
        private Companion() {
        }

        /**
         * Method to get singleton instance of a TourEnvelopeBuilder object.
         * Lazily loaded if none already exists.
         *
         * @return TourEnvelopeBuilder
         */
        public final TourEnvelopeBuilder getInstance() {
            // The first read skips locking once a builder exists. The second read, inside the lock
            // on the Companion, stops two threads that both saw null from each creating a builder.
            TourEnvelopeBuilder tourDocumentBuilder = TourEnvelopeBuilder.getInstance();
            if (tourDocumentBuilder == null) {
                synchronized (this) {
                    tourDocumentBuilder = TourEnvelopeBuilder.getInstance();
                    if (tourDocumentBuilder == null) {
                        tourDocumentBuilder = new TourEnvelopeBuilder();
                        TourEnvelopeBuilder.setInstance(tourDocumentBuilder);
                    }
                }
            }
            return tourDocumentBuilder;
        }
    }
}
