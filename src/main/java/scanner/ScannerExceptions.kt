package scanner

/** The scanner was started twice. */
class AlreadyStartedException : Exception()

/** The camera could not be opened. */
class CameraOpenException : Exception()

/** The device has no camera. */
class NoCameraException : Exception()
