// Stands in for CameraX's obfuscated androidx.camera.core.impl.K_2 (the "surface closed" exception; not served); written from its callers.
package androidx.camera.core.impl;

public class K_2 extends Exception {
    public K_2(String message, L_2 surface) {
        super(message);
    }
}
