// Stands in for Flutter's io.flutter.view.TextureRegistry (not served): the surface producer a camera preview draws into.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    interface SurfaceProducer {
        void setCallback(Callback callback);

        void setSize(int width, int height);

        Surface getSurface();

        interface Callback {
        }
    }
}
