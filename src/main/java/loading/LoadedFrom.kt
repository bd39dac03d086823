package loading

/** Where a loaded image came from. */
enum class LoadedFrom { MEMORY, DISK, NETWORK }
