// Stand-in for the X5 web engine (com.tencent.smtt, not served): a page's permission request.
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

public interface PermissionRequest {
    Uri getOrigin();

    String[] getResources();

    void grant(String[] resources);

    void deny();
}
