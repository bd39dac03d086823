// Stands in for Glide's com.bumptech.glide.load.EncodeStrategy (not served): which data an encoder writes to the disk cache.
package com.bumptech.glide.load;

public enum EncodeStrategy {
    SOURCE, TRANSFORMED, NONE
}
