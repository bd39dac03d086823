/*
 * Stateless singleton Handler2 whose handle never returns normally. Initializing the class makes
 * five A_2.u then A_2.C calls, passing AsyncKt.class with ActivityWindowKt values 1 to 5 at
 * Priority.DEFAULT.
 */
package app.fallback;

import com.umeng.analytics.pro.A_2;
import handler.Handler2;
import util.StringBuilderUtils;

public final class FallbackHandler5 implements Handler2 {
    public static final FallbackHandler5 INSTANCE = new FallbackHandler5();

    /**
     * Throws the exception StringBuilderUtils.newException builds from interf.
     */
    @Override
    public final void handle(Object interf, Object exception) {
        throw StringBuilderUtils.newException(interf);
    }

    static {
        // Runs once, after INSTANCE is set; a throw here fails class initialization.
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(1, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(2, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(3, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(4, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(5, Priority.DEFAULT)));
    }
}
