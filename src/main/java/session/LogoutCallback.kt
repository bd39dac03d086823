package session

import callbacks.ResultCallback
import io.flutter.plugin.common.MethodChannel

/** Answers the chat SDK's logout on the channel. */
class LogoutCallback(result: MethodChannel.Result) : ResultCallback(0, result)
