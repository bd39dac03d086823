/*
 * Stateless singleton Handler2 whose handle never returns normally. Class initialization makes
 * three A_2.u then A_2.C calls with AsyncKt.class and ActivityWindowKt values 1, 2 and 3 at
 * Priority.DEFAULT.
 */
package app.fallback;

import com.umeng.analytics.pro.A_2;
import handler.Handler2;
import util.StringBuilderUtils;

public final class FallbackHandler3b implements Handler2 {
    public static final FallbackHandler3b INSTANCE = new FallbackHandler3b();

    /**
     * Throws whatever StringBuilderUtils.newException builds from interf, every time.
     */
    @Override
    public final void handle(Object interf, Object exception) {
        throw StringBuilderUtils.newException(interf);
    }

    static {
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(1, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(2, Priority.DEFAULT)));
        A_2.C(A_2.u(AsyncKt.class, new ActivityWindowKt(3, Priority.DEFAULT)));
    }
}
