package app.fallback

/** The type the fallback handlers register their entries under. */
class AsyncKt

/** One registered entry: its index and priority. */
class ActivityWindowKt(val index: Int, val priority: Priority)

enum class Priority { DEFAULT }

/** The three parts a [RequestBundle] takes apart. */
class Request
class Config
class Payload
