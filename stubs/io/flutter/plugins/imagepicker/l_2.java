// Stands in for the Flutter image_picker plug-in's obfuscated io.flutter.plugins.imagepicker.l_2 (not served), written from
// its caller: the image loader handed to the chat SDK at init.
package io.flutter.plugins.imagepicker;

import android.content.Context;

import com.qiyukf.unicorn.api.UnicornImageLoader;

public class l_2 implements UnicornImageLoader {
    public l_2(Context context) {
    }
}
