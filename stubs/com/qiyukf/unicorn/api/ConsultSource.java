// Stands in for the qiyukf SDK's com.qiyukf.unicorn.api.ConsultSource (not served): the page a chat session starts from.
package com.qiyukf.unicorn.api;

public class ConsultSource {
    public final String sourceUrl;
    public final String sourceTitle;
    public final String custom;

    public ConsultSource(String sourceUrl, String sourceTitle, String custom) {
        this.sourceUrl = sourceUrl;
        this.sourceTitle = sourceTitle;
        this.custom = custom;
    }
}
