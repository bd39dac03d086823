/*
 * Stateless singleton Handler2 whose handle never returns normally. Loading the class makes four
 * A_2.u then A_2.C calls, passing AsyncKt.class with ActivityWindowKt values 1 to 4 at
 * Priority.DEFAULT.
 */
package app.fallback;

import com.umeng.analytics.pro.A_2;
import handler.Handler2;
import util.StringBuilderUtils;

public final class FallbackHandler4c implements Handler2 {
    public static final FallbackHandler4c INSTANCE = new FallbackHandler4c();

    /**
     * Throws the exception StringBuilderUtils.newException builds from interf.
     */
    @Override
    public final void handle(Object interf, Object exception) {
        throw StringBuilderUtils.newException(interf);
    }

    static {
        // Runs after INSTANCE is set, in order 1 to 4.
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(1, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(2, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(3, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(4, Priority.DEFAULT)));
    }
}
