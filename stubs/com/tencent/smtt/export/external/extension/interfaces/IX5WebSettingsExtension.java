// Stand-in for the X5 web engine (com.tencent.smtt, not served): the X5 core settings extension (there is never one: no X5 core).
package com.tencent.smtt.export.external.extension.interfaces;

public interface IX5WebSettingsExtension {
    void setDayOrNight(boolean day);
}
