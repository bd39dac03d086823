/*
 * Stateless singleton Handler2 whose handle never returns normally. Initializing the class makes
 * nine A_2.u then A_2.C calls, passing AsyncKt.class with ActivityWindowKt values 1 to 9 at
 * Priority.DEFAULT.
 */
package app.fallback;

import com.umeng.analytics.pro.A_2;
import handler.Handler2;
import util.StringBuilderUtils;

public final class FallbackHandler9 implements Handler2 {
    /**
     * Constructed before the static block below, since static initializers run in textual order.
     */
    public static final FallbackHandler9 INSTANCE = new FallbackHandler9();

    /**
     * Never returns normally; the exception StringBuilderUtils.newException builds from interf is
     * thrown to the caller.
     */
    @Override
    public final void handle(Object interf, Object exception) {
        throw StringBuilderUtils.newException(interf);
    }

    static {
        // Runs once per class loading, ascending 1 to 9; if any call throws, class initialization
        // fails with ExceptionInInitializerError and later uses of the class get
        // NoClassDefFoundError.
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(1, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(2, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(3, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(4, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(5, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(6, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(7, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(8, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(9, Priority.DEFAULT)));
    }
}
