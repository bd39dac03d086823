// Stand-in for the X5 web engine (com.tencent.smtt, not served): the handle of one same-layer widget in the page.
package com.tencent.smtt.export.external.embeddedwidget.interfaces;

public interface IEmbeddedWidget {
}
