package provider

/** The camera provider; its initialization steps are built under [lock]. */
class CameraProviderHolder {
    val lock = Any()
}
