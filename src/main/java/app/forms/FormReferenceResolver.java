/*
 * Maps a stored form file name back to the live object it refers to, using the session's tours or
 * orders. Both public methods strip the form identifier and leading underscores from the file
 * name. Depending on the form type, they match the remainder by substring against order Ta_ids,
 * car ids within a tour's loading or unloading orders, or tour numbers. formExists only reports
 * whether a match exists, while resolveReference writes the found order or car into the document.
 * One instance is created lazily through Companion.getInstance, with double-checked locking on the
 * volatile field.
 */
package app.forms;

import app.session.AppSession;
import com.bosch.app.cosa.controller.TourController;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.PKWModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Finds the object (order, car, stop) a stored form file refers to.
 */
public final class FormReferenceResolver {

    /**
     * Only written through setInstance; the static getInstance returns null until
     * Companion.getInstance or setInstance has stored an instance.
     */
    private static volatile FormReferenceResolver instance;

    public static final Companion Companion = new Companion();

    private FormReferenceResolver() {}

    public static final FormReferenceResolver getInstance() {
        return instance;
    }

    public static final void setInstance(FormReferenceResolver instance) {
        FormReferenceResolver.instance = instance;
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Reads the field again inside the lock, so two threads cannot both create and store an
         * instance.
         */
        public final FormReferenceResolver getInstance() {
            FormReferenceResolver instance = FormReferenceResolver.getInstance();
            if (instance == null) {
                synchronized (this) {
                    instance = FormReferenceResolver.getInstance();
                    if (instance == null) {
                        instance = new FormReferenceResolver();
                        FormReferenceResolver.setInstance(instance);
                    }
                }
            }
            return instance;
        }
    }

    /**
     * Returns the first order whose Ta_id passes the StringsKt.contains check against key, or null. Under
     * product line "PORTA" only tour orders are searched; otherwise only the session's order list
     * is, so the same key can resolve differently per product line.
     */
    private AbstractOrderModel findOrderModel(String key) {
        if (Intrinsics.areEqual("PORTA", AppSession.productLine)) {
            TourController tourController = AppSession.getInstance().getTourController();
            if (tourController == null) {
                return null;
            }
            // Tours and their orders are searched in list order, and null is returned when none
            // match.
            Iterator it = tourController.getTours().iterator();
            while (true) {
                if (!it.hasNext()) {
                    return null;
                }
                TourModel tourModel = (TourModel) it.next();
                Iterator<TourOrderModel> orderIterator = tourModel.getOrders().iterator();
                while (orderIterator.hasNext()) {
                    TourOrderModel next = orderIterator.next();
                    // A case-sensitive substring test, so Ta_id 12 also matches key 3125; the
                    // first order in iteration order wins.
                    if (StringsKt.contains(key, next.getTa_id().toString(), false)) {
                        return next;
                    }
                }
            }
        } else {
            for (OrderModel orderModel : AppSession.getInstance().getOrders()) {
                if (StringsKt.contains(key, orderModel.getTa_id().toString(), false)) {
                    return orderModel;
                }
            }
            return null;
        }
    }

    /**
     * Searches loading orders when orderType equals ORDERTYPE_BELADUNG and unloading orders
     * otherwise. For an order whose Ta_id occurs in key, it removes that Ta_id and leading
     * underscores, then returns the first car whose id occurs in the rest. Example: key 55_9 with
     * order 55 leaves 9, which matches car id 9.
     */
    private PKWModel findCarModel(String key, String orderType) {
        Iterator<TourOrderModel> it;
        TourController tourController = AppSession.getInstance().getTourController();
        if (tourController == null) {
            return null;
        }
        for (TourModel tourModel : (List<TourModel>) tourController.getTours()) {
            // LoadingTypeRef.get returns ORDERTYPE_BELADUNG, so this compares orderType with the
            // loading type constant.
            if (orderType.equals(LoadingTypeRef.INSTANCE.get())) {
                it = tourModel.getBeladungen().iterator();
                Intrinsics.checkNotNull(it);
            } else {
                it = tourModel.getEntladungen().iterator();
                Intrinsics.checkNotNull(it);
            }
            while (it.hasNext()) {
                TourOrderModel next = it.next();
                if (StringsKt.contains(key, next.getTa_id().toString(), false)) {
                    String pkwKey = StringsKt.trimStart(StringsKt.replace(key, next.getTa_id().toString(), "", false), '_');
                    Iterator<PKWModel> pkwIterator = next.getPkwModels().iterator();
                    while (pkwIterator.hasNext()) {
                        PKWModel pkw = pkwIterator.next();
                        if (StringsKt.contains(pkwKey, pkw.getId().toString(), false)) {
                            return pkw;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when any tour's number, as a string, occurs in key; false without a tour controller.
     */
    private boolean matchesTourNumber(String key) {
        TourController tourController = AppSession.getInstance().getTourController();
        if (tourController == null) {
            return false;
        }
        Iterator it = tourController.getTours().iterator();
        do {
            if (!it.hasNext()) {
                return false;
            }
        } while (!StringsKt.contains(key, String.valueOf(((TourModel) it.next()).getTournummer()), false));
        return true;
    }

    public final boolean formExists(String type, String formIdentifier, String filename) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(formIdentifier, "formIdentifier");
        Intrinsics.checkNotNullParameter(filename, "filename");
        // Example: filename formA_55_9_B with identifier formA gives remainder 55_9_B.
        String remainder = StringsKt.trimStart(StringsKt.replace(filename, formIdentifier, "", false), '_');
        // Each case confirms the type with equals. Generic forms always exist, haltepunkt checks
        // tour numbers, order checks orders, and car passes the third underscore-separated part of
        // the remainder as order type. Unknown types return false.
        switch (type.hashCode()) {
            case -372218770:
                if (type.equals("haltepunkt")) {
                    return matchesTourNumber(remainder);
                }
                break;
            case -80148009:
                if (type.equals("generic")) {
                    return true;
                }
                break;
            case 98260:
                if (type.equals("car")) {
                    // split at '_' and drop trailing empty parts
                    List parts = new Regex("_").split(remainder, 0);
                    List trimmed = null;
                    if (!parts.isEmpty()) {
                        ListIterator iterator = parts.listIterator(parts.size());
                        while (iterator.hasPrevious()) {
                            if (((String) iterator.previous()).length() != 0) {
                                trimmed = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                                break;
                            }
                        }
                    }
                    if (trimmed == null) {
                        trimmed = CollectionsKt.emptyList();
                    }
                    if (findCarModel(remainder, ((String[]) trimmed.toArray(new String[0]))[2]) != null) {
                        return true;
                    }
                }
                break;
            case 106006350:
                if (type.equals("order") && findOrderModel(remainder) != null) {
                    return true;
                }
                break;
        }
        return false;
    }

    public final void resolveReference(FormDocumentModel formDocumentModel, String filename) {
        Intrinsics.checkNotNullParameter(formDocumentModel, "formDocumentModel");
        Intrinsics.checkNotNullParameter(filename, "filename");
        String identifier = formDocumentModel.getIdentifier();
        Intrinsics.checkNotNullExpressionValue(identifier, "getIdentifier(...)");
        // Same remainder rule as in formExists.
        String remainder = StringsKt.trimStart(StringsKt.replace(filename, identifier, "", false), '_');
        String type = formDocumentModel.getType();
        int hashCode = type.hashCode();
        if (hashCode != -372218770) {
            if (hashCode != -80148009) {
                if (hashCode != 98260) {
                    if (hashCode == 106006350 && type.equals("order")) {
                        // Order forms get the found order, possibly null, as both their order
                        // model and their reference object.
                        formDocumentModel.setAbstractOrderModel(findOrderModel(remainder));
                        formDocumentModel.setReferenceObject(formDocumentModel.getAbstractOrderModel());
                    }
                } else if (type.equals("car")) {
                    // split at '_' and drop trailing empty parts
                    List parts = new Regex("_").split(remainder, 0);
                    List trimmed = null;
                    if (!parts.isEmpty()) {
                        ListIterator iterator = parts.listIterator(parts.size());
                        while (iterator.hasPrevious()) {
                            if (((String) iterator.previous()).length() != 0) {
                                trimmed = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                                break;
                            }
                        }
                    }
                    if (trimmed == null) {
                        trimmed = CollectionsKt.emptyList();
                    }
                    // Car forms only get the found car as reference object, and their order model
                    // stays as it was; generic and haltepunkt forms are left unchanged.
                    formDocumentModel.setReferenceObject(findCarModel(remainder, ((String[]) trimmed.toArray(new String[0]))[2]));
                }
            } else {
                type.equals("generic");
            }
        } else {
            type.equals("haltepunkt");
        }
    }
}
