/*
 * A running content share pairs a ScreenCaptureSource with its ScreenCaptureConnection. Stopping
 * unbinds the service only when the caller says it was bound, and releasing clears every observer
 * of the source, not just one.
 */
package audio.route

import android.content.Context

/** Watches a capture source. */
interface CaptureSourceObserver

/** The source of the shared screen's frames, with those who watch it. */
class ScreenCaptureSource {
    val observers: MutableSet<CaptureSourceObserver> = mutableSetOf()
}

/** A running content share: its capture source and its connection to ScreenCaptureService. */
class ContentShareHandle(
    val captureSource: ScreenCaptureSource,
    private val context: Context,
    private val connection: ScreenCaptureConnection,
) {
    fun stop(unbind: Boolean) {
        if (unbind) context.unbindService(connection)
    }

    fun release() {
        captureSource.observers.clear()
    }
}
