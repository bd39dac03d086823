// Stands in for Glide's com.bumptech.glide.load.Key (not served): a cache key.
package com.bumptech.glide.load;

public interface Key {
}
