// Stand-in for Flutter's engine, which no registry here serves: only what this plug-in calls.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/**
 * Hands each call to the messenger on the channel's name, encoded as the UTF-8 text
 * "method arguments".
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        // Unlike Flutter, this never calls callback and sends plain text instead of codec output.
        messenger.send(name, ByteBuffer.wrap("$method $arguments".toByteArray(Charsets.UTF_8)))
    }
}
