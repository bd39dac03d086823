package processing

import concurrent.Completer

/** Keeps the completer of a result to be set later. */
class ResultHolder {
    var completer: Completer? = null
}

/** Keeps the completer of a surface output's close. */
class SurfaceOutputHolder {
    var closeCompleter: Completer? = null
}
