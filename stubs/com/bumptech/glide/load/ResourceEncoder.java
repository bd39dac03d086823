// Stands in for Glide's com.bumptech.glide.load.ResourceEncoder (not served): writes a resource to a file.
package com.bumptech.glide.load;

import com.bumptech.glide.load.engine.Resource;

import java.io.File;

public interface ResourceEncoder<T> {
    boolean encode(Resource<T> data, File file, Options options);

    EncodeStrategy getEncodeStrategy(Options options);
}
