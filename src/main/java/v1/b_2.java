/*
 * CreationExtras subclass whose constructor copies another instance's a() entries in with putAll,
 * and whose put stores a value under a non-null key.
 */
package v1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class b_2 extends CreationExtras {
    public b_2() {
        this(null, 1, null);
    }

    public b_2(CreationExtras initialExtras) {
        super();
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        a().putAll(initialExtras.a());
    }

    /**
     * Kotlin default-argument bridge: when bit 0 of mask is set, extras is ignored and
     * Empty.INSTANCE is used instead.
     */
    public b_2(CreationExtras extras, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? Empty.INSTANCE : extras);
    }

    public final void put(Key key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.a().put(key, value);
    }
}
