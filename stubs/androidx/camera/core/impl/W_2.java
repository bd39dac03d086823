// Stands in for CameraX's obfuscated androidx.camera.core.impl.W_2 (an image reader; not served); written from its callers.
package androidx.camera.core.impl;

public interface W_2 {
    AutoCloseable acquireLatestImage();
}
