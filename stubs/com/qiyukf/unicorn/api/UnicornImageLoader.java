// Stands in for the qiyukf SDK's com.qiyukf.unicorn.api.UnicornImageLoader (not served): the image loader given at init.
package com.qiyukf.unicorn.api;

public interface UnicornImageLoader {
}
