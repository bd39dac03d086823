/*
 * Stateless singleton Handler2 whose handle always throws. Initializing the class passes
 * ActivityWindowKt values 1 and 2, each with Priority.DEFAULT and AsyncKt.class, through A_2.u and
 * then A_2.C.
 */
package app.fallback;

import com.umeng.analytics.pro.A_2;
import handler.Handler2;
import util.StringBuilderUtils;

public final class FallbackHandler2 implements Handler2 {
    public static final FallbackHandler2 INSTANCE = new FallbackHandler2();

    /**
     * Throws the exception StringBuilderUtils.newException builds from interf.
     */
    @Override
    public final void handle(Object interf, Object exception) {
        throw StringBuilderUtils.newException(interf);
    }

    static {
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(1, Priority.DEFAULT)));

        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(2, Priority.DEFAULT)));

    }
}
