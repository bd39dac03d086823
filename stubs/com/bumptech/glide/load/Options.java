// Stands in for Glide's com.bumptech.glide.load.Options (not served): the options of a load.
package com.bumptech.glide.load;

public final class Options {
}
