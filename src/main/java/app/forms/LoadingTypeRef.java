/*
 * Wraps AbstractOrderModel's ORDERTYPE_BELADUNG constant as a Kotlin property reference whose get
 * returns that constant; FormReferenceResolver compares car order types against it.
 */
package app.forms;

import com.bosch.app.cosa.model.AbstractOrderModel;

// Property reference to AbstractOrderModel.ORDERTYPE_BELADUNG
final class LoadingTypeRef extends kotlin.jvm.internal.PropertyReference0Impl {
    public static final LoadingTypeRef INSTANCE = new LoadingTypeRef();

    LoadingTypeRef() {
        super(AbstractOrderModel.class, "ORDERTYPE_BELADUNG", "getORDERTYPE_BELADUNG()Ljava/lang/String;", 0);
    }

    @Override
    public Object get() {
        return AbstractOrderModel.ORDERTYPE_BELADUNG;
    }
}
