package track

/** Writes crash reports to the file at [logFilePath]. */
class CrashHandler(val logFilePath: Lazy<String>)
