// Stand-in for Flutter's engine, which no registry here serves: only what this plug-in calls.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/** Carries channel messages between the plug-in and Dart. */
interface BinaryMessenger {
    /**
     * Flutter's also takes reply callbacks.
     */
    fun send(channel: String, message: ByteBuffer?)
}
