// Stands in for CameraX's obfuscated androidx.camera.core.impl.V_2 (an image-available listener; not served); written from its callers.
package androidx.camera.core.impl;

public interface V_2 {
    void b(W_2 reader);
}
