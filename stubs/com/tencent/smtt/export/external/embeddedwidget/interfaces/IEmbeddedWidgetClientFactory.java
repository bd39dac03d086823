// Stand-in for the X5 web engine (com.tencent.smtt, not served): makes the client for each widget tag.
package com.tencent.smtt.export.external.embeddedwidget.interfaces;

import java.util.Map;

public interface IEmbeddedWidgetClientFactory {
    IEmbeddedWidgetClient createWidgetClient(String tag, Map<String, String> params, IEmbeddedWidget widget);
}
