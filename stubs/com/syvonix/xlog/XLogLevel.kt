// Stand-in for the vendor's xlog library: the log levels, from the most verbose to none.
package com.syvonix.xlog

enum class XLogLevel {
    LEVEL_VERBOSE,
    LEVEL_DEBUG,
    LEVEL_INFO,
    LEVEL_WARNING,
    LEVEL_ERROR,
    LEVEL_NONE
}
