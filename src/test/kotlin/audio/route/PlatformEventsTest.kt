/*
 * Drives platform events into the controller and checks the effect: output devices plugged in and
 * out, SCO state broadcasts, communication-device changes, and the API-level device classes. One
 * test rewrites Build.VERSION.SDK_INT by reflection, so the value captured at construction is
 * restored after every test.
 */
package audio.route

import android.content.Intent
import android.media.AudioDeviceInfo.TYPE_BLE_HEADSET
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_HEARING_AID
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES
import android.media.AudioManager
import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlatformEventsTest {
    private val h = PluginHarness()
    private val speaker = h.device(TYPE_BUILTIN_SPEAKER, 2)
    private val earpiece = h.device(TYPE_BUILTIN_EARPIECE, 1)
    /**
     * Captured at construction, before any test changes it.
     */
    private val sdk = Build.VERSION.SDK_INT

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    @Test
    fun aHeadsetPluggedInDuringACallTakesTheRouteAndGivesItBack() {
        h.setDevices(earpiece, speaker)
        // A manual earpiece route is what unplugging an external device must bring back.
        h.controller.applyAudioRoute("earpiece", "inCall", true)

        val headset = h.device(TYPE_BLUETOOTH_SCO, 7)
        // plugIn notifies device callbacks, so AudioDeviceChangeCallback takes the headset without
        // a direct call.
        h.plugIn(headset)
        assertEquals(TYPE_BLUETOOTH_SCO, h.am.communicationDevice?.type)
        // Removing the last external device during a call reapplies currentRoute, here the
        // earpiece; wired headphones below follow the same path.
        h.unplug(headset)
        assertEquals(TYPE_BUILTIN_EARPIECE, h.am.communicationDevice?.type)

        val wired = h.device(TYPE_WIRED_HEADPHONES, 3)
        h.plugIn(wired)
        assertEquals(TYPE_WIRED_HEADPHONES, h.am.communicationDevice?.type)
        h.unplug(wired)
        assertEquals(TYPE_BUILTIN_EARPIECE, h.am.communicationDevice?.type)
    }

    @Test
    fun waitingCallersAreAnsweredOnceWhenScoSettles() {
        val answers = mutableListOf<String>()
        fun wait(name: String) = h.controller.scoWaitCallbacks.add { answers += "$name=$it" }
        fun sco(state: Int) {
            // The broadcast reaches ScoStateReceiver only when idle runs the main looper.
            h.activity.sendBroadcast(Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state))
            h.idle()
        }

        // A throwing waiter must not stop the others from being answered.
        h.controller.scoWaitCallbacks.add { throw IllegalStateException("caller gone") }
        // This waiter adds another while being answered; the new one is expected to wait for the
        // next settled state, not be answered in the same round.
        h.controller.scoWaitCallbacks.add { answers += "again=$it"; wait("late") }
        wait("a")
        // CONNECTING is not a settled state, so no one is answered.
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTING)
        assertEquals(emptyList<String>(), answers)
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED)
        // Each waiter is answered once and removed; the throwing one records nothing, and the
        // others are answered in insertion order.
        assertEquals(listOf("again=true", "a=true"), answers)

        // DISCONNECTED answers late, and b, added afterwards, is answered by ERROR.
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
        wait("b")
        sco(AudioManager.SCO_AUDIO_STATE_ERROR)
        assertEquals(listOf("again=true", "a=true", "late=false", "b=false"), answers)

        wait("c")
        // A speaker is not Bluetooth-like, so c keeps waiting; the BLE headset below answers it
        // with true.
        h.shadowAm.callOnCommunicationDeviceChangedListeners(speaker)
        h.idle()
        assertEquals(4, answers.size)
        h.shadowAm.callOnCommunicationDeviceChangedListeners(h.device(TYPE_BLE_HEADSET, 8))
        h.idle()
        assertEquals("c=true", answers.last())
    }

    @Test
    fun deviceClassesFollowTheApiLevel() {
        h.setDevices(speaker, h.device(TYPE_BLUETOOTH_A2DP, 9))
        assertTrue(AudioRouteController.hasExternalAudioDevice(h.am))
        h.setDevices(speaker, earpiece)
        assertFalse(AudioRouteController.hasExternalAudioDevice(h.am))
        assertFalse(AudioRouteController.isBluetoothLikeDevice(null))
        // A2DP counts as external but not as Bluetooth-like.
        assertFalse(AudioRouteController.isBluetoothLikeDevice(h.device(TYPE_BLUETOOTH_A2DP, 9)))
        // A hearing aid as communication device is expected to count as SCO active.
        h.am.setCommunicationDevice(h.device(TYPE_HEARING_AID, 6))
        assertTrue(AudioRouteController.isBluetoothScoActive(h.am))

        val ble = h.device(TYPE_BLE_HEADSET, 8)
        assertTrue(AudioRouteController.isExternalAudioType(TYPE_BLE_HEADSET))
        assertTrue(AudioRouteController.isBluetoothLikeDevice(ble))
        // At API 30, below the level that added BLE headsets, they are neither external nor
        // Bluetooth-like. Hearing aids stay external, and SCO activity falls back to
        // isBluetoothScoOn.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        assertFalse(AudioRouteController.isExternalAudioType(TYPE_BLE_HEADSET))
        assertFalse(AudioRouteController.isBluetoothLikeDevice(ble))
        assertTrue(AudioRouteController.isExternalAudioType(TYPE_HEARING_AID))
        assertFalse(AudioRouteController.isBluetoothScoActive(h.am))
        h.am.isBluetoothScoOn = true
        assertTrue(AudioRouteController.isBluetoothScoActive(h.am))
        // At API 26 hearing aids lose both classes as well.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O)
        assertFalse(AudioRouteController.isExternalAudioType(TYPE_HEARING_AID))
        assertFalse(AudioRouteController.isBluetoothLikeDevice(h.device(TYPE_HEARING_AID, 6)))
    }
}
