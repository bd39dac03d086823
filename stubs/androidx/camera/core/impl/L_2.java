// Stands in for CameraX's obfuscated androidx.camera.core.impl.L_2 (a surface that a session releases; not served); written from its callers.
package androidx.camera.core.impl;

public interface L_2 {
    void a();
}
