/*
 * Stateless singleton Handler2 whose handle call never returns normally; loading the class makes
 * one A_2.u then A_2.C call with ActivityWindowKt(1, Priority.DEFAULT).
 */
package app.fallback;

import com.umeng.analytics.pro.A_2;
import handler.Handler2;
import util.StringBuilderUtils;

public final class FallbackHandler1 implements Handler2 {
    public static final FallbackHandler1 INSTANCE = new FallbackHandler1();

    /**
     * Throws whatever exception StringBuilderUtils.newException builds from interf.
     */
    @Override
    public final void handle(Object interf, Object exception) {
        throw StringBuilderUtils.newException(interf);
    }

    static {
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(1, Priority.DEFAULT)));
    }
}
