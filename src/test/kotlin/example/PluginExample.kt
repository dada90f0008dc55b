/*
 * Prints each channel message and, after each step, the audio mode and communication device type.
 * The steps route a call to speaker, plug in a Bluetooth SCO headset, and report that content
 * sharing has started.
 */
package example

import android.media.AudioDeviceInfo
import audio.route.PluginHarness
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the plug-in as Flutter's engine does and uses it as Dart would. */
@RunWith(RobolectricTestRunner::class)
class PluginExample {
    @Test
    fun run() {
        // The lambda receives every message the plug-in sends towards Dart.
        val h = PluginHarness { println("channel message: $it") }
        fun show(step: String) = println(
            "$step -> audio mode ${h.am.mode}, communication device type ${h.am.communicationDevice?.type}",
        )

        h.setDevices(h.device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1), h.device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2))
        h.controller.applyAudioRoute("speaker", "inCall", true)
        show("speaker asked for in a call")

        h.plugIn(h.device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 7))
        show("Bluetooth headset plugged in")

        h.controller.setContentShareState("started", null)
        show("content share reported started")
    }
}
