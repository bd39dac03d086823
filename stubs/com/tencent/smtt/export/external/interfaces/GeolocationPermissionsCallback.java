// Stand-in for the X5 web engine (com.tencent.smtt, not served): the geolocation permission answer.
package com.tencent.smtt.export.external.interfaces;

public interface GeolocationPermissionsCallback {
    void invoke(String origin, boolean allow, boolean retain);
}
