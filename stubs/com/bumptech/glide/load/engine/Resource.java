// Stands in for Glide's com.bumptech.glide.load.engine.Resource (not served): a loaded resource.
package com.bumptech.glide.load.engine;

public interface Resource<Z> {
    Z get();
}
