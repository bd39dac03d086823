package camera

/** What a started scanner camera reports. */
class StartResult(
    val textureId: Long,
    val width: Double,
    val height: Double,
    val naturalDeviceOrientation: Int,
    val handlesCropAndRotation: Boolean,
    val sensorOrientation: Int,
    val currentTorchState: Int,
    val numberOfCameras: Int,
    val cameraDirection: Int,
)
