/*
 * Tests that each activity attach gives the plug-in a fresh controller and that controllers
 * dropped on detach stop reacting to the platform. A harness routes a call to speaker, plugs in a
 * Bluetooth SCO headset, and then runs a config-change detach, a reattach and a final detach. SCO,
 * device-change and unplug events are then sent, and neither discarded controller may answer them.
 */
package audio.route

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    @Test
    fun attachCreatesAControllerRegisteredWithThePlatformAndDetachLetsItGo() {
        val h = PluginHarness()
        h.setDevices(h.device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2))
        h.controller.applyAudioRoute("speaker", "inCall", false)
        val headset = h.device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 7)
        h.plugIn(headset)
        // With speaker applied for a call, plugging in the SCO headset is expected to move the
        // communication device to the headset.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, h.am.communicationDevice?.type)

        val first = h.controller
        h.plugin.onDetachedFromActivityForConfigChanges()
        assertNull(h.plugin.controller)
        h.plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(h.activity))
        // Reattaching builds a new controller instead of reusing the one dropped at the config
        // change.
        assertNotSame(first, h.controller)
        val second = h.controller
        h.plugin.onDetachedFromActivity()
        assertNull(h.plugin.controller)

        // Controllers that were let go hear nothing more from the platform.
        val answers = mutableListOf<Boolean>()
        for (controller in listOf(first, second)) {
            controller.scoWaitCallbacks.add { answers += it }
            // Each dropped controller must also be gone from the shared coordinators collection.
            assertFalse(controller in AudioRouteController.coordinators)
        }
        h.activity.sendBroadcast(Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED))
        h.shadowAm.callOnCommunicationDeviceChangedListeners(headset)
        h.unplug(headset)
        h.idle()
        assertEquals(emptyList<Boolean>(), answers)
        // The communication device set before detaching is still in place after the unplug, so no
        // dropped controller acted on it.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, h.am.communicationDevice?.type)
    }
}
