/*
 * Stateless singleton Handler2 that answers every handle call by throwing. Initializing the class
 * first makes twelve calls, each passing AsyncKt.class and an ActivityWindowKt numbered 1 through
 * 12 with Priority.DEFAULT into A_2.u and then its result into A_2.C.
 */
package app.fallback;

import com.umeng.analytics.pro.A_2;
import handler.Handler2;
import util.StringBuilderUtils;

public final class FallbackHandler12 implements Handler2 {
    /**
     * Built before the static block below runs, because static initializers execute in textual
     * order.
     */
    public static final FallbackHandler12 INSTANCE = new FallbackHandler12();

    /**
     * Never returns normally: the exception StringBuilderUtils.newException builds from interf is
     * thrown to the caller.
     */
    @Override
    public final void handle(Object interf, Object exception) {
        throw StringBuilderUtils.newException(interf);
    }

    static {
        // Runs once, in ascending order from 1 to 12; if any call throws, class initialization
        // fails with ExceptionInInitializerError.
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(1, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(2, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(3, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(4, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(5, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(6, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(7, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(8, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(9, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(10, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(11, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(12, Priority.DEFAULT)));
    }
}
