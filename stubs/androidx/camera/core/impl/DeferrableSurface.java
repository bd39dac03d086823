// Stands in for CameraX's androidx.camera.core.impl.DeferrableSurface (not served), with the obfuscated members its callers use.
package androidx.camera.core.impl;

import android.util.Log;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

public class DeferrableSurface {
    /** Surfaces in use, and surfaces alive. */
    public static final AtomicInteger m = new AtomicInteger();
    public static final AtomicInteger n = new AtomicInteger();

    /** Lock, use count, closed, and the future completed once the surface is terminated. */
    public final Object a = new Object();
    public int b;
    public boolean c;
    public final CompletableFuture<Void> e = new CompletableFuture<>();

    /** Logs the global surface counts. */
    public void e(int total, int used, String message) {
        Log.d("DeferrableSurface", message + "[total_surfaces=" + total + ", used_surfaces=" + used + "](" + this + ")");
    }
}
