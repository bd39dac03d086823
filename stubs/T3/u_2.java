// Stands in for the obfuscated T3.u_2 (Flutter's PluginRegistry.ActivityResultListener shape; library not served), written from its caller.
package T3;

import android.content.Intent;

public interface u_2 {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
