/*
 * Robolectric tests of AudioRouteController's routing. Each test sets the platform's devices with
 * fixed ids, calls applyAudioRoute, applyCommunicationDevice or reassertExternalDevice, and checks
 * the results. The checks cover the AudioManager's mode, speakerphone and communication device,
 * the static currentRoute and manualRoute, the meeting's selected device, and the telecom log
 * lines. A meeting exists only while MeetingState holds a session, and telecom sees a call only
 * when the static connection map has an entry.
 */
package audio.route

import android.media.AudioDeviceInfo.TYPE_BLE_HEADSET
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_HDMI
import android.media.AudioDeviceInfo.TYPE_USB_HEADSET
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import android.telecom.CallAudioState
import com.hiennv.flutter_callkit_incoming.CallkitConnection
import controller.MeetingDeviceController
import device.MeetingAudioDeviceType
import meeting.MeetingAudioVideo
import meeting.MeetingSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioRouteTest {
    /**
     * JUnit makes a new instance per test method, so every test gets its own harness, whose
     * constructor also resets the static state that earlier tests left behind.
     */
    private val h = PluginHarness()
    private val speaker = h.device(TYPE_BUILTIN_SPEAKER, 2)
    private val earpiece = h.device(TYPE_BUILTIN_EARPIECE, 1)

    /**
     * Putting a session into MeetingState is all it takes for the route code and
     * DeviceRetryRunnable to see a meeting.
     */
    private fun startMeeting(): MeetingAudioVideo {
        val audioVideo = MeetingAudioVideo(MeetingDeviceController(h.am))
        MeetingState.meetingSession = MeetingSession(audioVideo)
        return audioVideo
    }

    private fun activeMeetingType(audioVideo: MeetingAudioVideo) = audioVideo.deviceController.getActiveDevice()?.type

    /**
     * The trailing comma in targetRoute=N, keeps route 1 from also matching a longer number such
     * as 10.
     */
    private fun synced(route: Int) = h.logs().any { it.startsWith("syncRouteToTelecom: syncing") && it.contains("targetRoute=$route,") }

    @Test
    fun speakerOrEarpieceOnRequest() {
        h.setDevices(earpiece, speaker)
        // With a connection registered before routing, the sync is expected to reach telecom at
        // once instead of through the delayed retry.
        CallkitConnection.activeConnections["call"] = CallkitConnection()
        val audioVideo = startMeeting()

        // Padding and capitals are expected to be trimmed and lowered, as the stored currentRoute
        // of speaker shows.
        assertTrue(h.controller.applyAudioRoute(" Speaker ", "inCall", true))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, h.am.mode)
        assertTrue(h.am.isSpeakerphoneOn)
        assertEquals(TYPE_BUILTIN_SPEAKER, h.am.communicationDevice?.type)
        assertTrue(synced(CallAudioState.ROUTE_SPEAKER))
        assertEquals("speaker", AudioRouteController.currentRoute)
        assertTrue(AudioRouteController.manualRoute)
        assertEquals(MeetingAudioDeviceType.AUDIO_BUILTIN_SPEAKER, activeMeetingType(audioVideo))

        // A later non-manual request clears manualRoute, so the flag follows the latest request
        // and does not stick.
        h.controller.applyAudioRoute("earpiece", "inCall", false)
        assertFalse(h.am.isSpeakerphoneOn)
        assertEquals(TYPE_BUILTIN_EARPIECE, h.am.communicationDevice?.type)
        assertTrue(synced(CallAudioState.ROUTE_EARPIECE))
        assertEquals("earpiece", AudioRouteController.currentRoute)
        assertFalse(AudioRouteController.manualRoute)
        assertEquals(MeetingAudioDeviceType.AUDIO_HANDSET, activeMeetingType(audioVideo))
    }

    @Test
    fun resetReleasesEverythingUnlessAMeetingGoesOn() {
        h.setDevices(earpiece, speaker)
        // Routing in a call is expected to activate AudioSession, which stores the focus request
        // checked next.
        h.controller.applyAudioRoute("speaker", "inCall", true)
        val focus = AudioRouteController.audioFocusRequest
        assertNotNull(focus)
        val answers = mutableListOf<Boolean>()
        // This waiter stands for a caller still waiting on SCO, which reset must answer with
        // false.
        h.controller.scoWaitCallbacks.add { answers += it }

        assertTrue(h.controller.applyAudioRoute("reset", null, false))
        assertEquals(listOf(false), answers)
        assertNull(h.am.communicationDevice)
        assertFalse(h.am.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_NORMAL, h.am.mode)
        // assertSame proves that the very request stored on activation was abandoned, not an equal
        // new one.
        assertSame(focus, h.shadowAm.lastAbandonedAudioFocusRequest)
        assertNull(AudioRouteController.audioFocusRequest)
        // The session ended, so the next route asks for focus again.
        h.controller.applyAudioRoute("speaker", "inCall", true)
        assertNotNull(AudioRouteController.audioFocusRequest)

        startMeeting()
        // While a meeting exists this release request is refused with false, and the earlier
        // speaker route stays in place.
        assertFalse(h.controller.applyAudioRoute("normal", null, false))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, h.am.mode)
        assertTrue(h.am.isSpeakerphoneOn)
    }

    @Test
    fun anExternalDeviceIsKeptUnlessTheRequestIsManual() {
        val headset = h.device(TYPE_BLUETOOTH_SCO, 7)
        h.setDevices(earpiece, speaker, headset)
        // A non-manual speaker request yields to the Bluetooth headset; made manual below, the
        // same request overrides it.
        assertTrue(h.controller.applyAudioRoute("speaker", "inCall", false))
        assertEquals(TYPE_BLUETOOTH_SCO, h.am.communicationDevice?.type)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, h.am.mode)
        // No connection is registered yet in this test, so the sync is expected to log that none
        // was found.
        assertTrue(h.logs().any { it.contains("no active CallkitConnection") })

        h.controller.applyAudioRoute("speaker", "inCall", true)
        assertEquals(TYPE_BUILTIN_SPEAKER, h.am.communicationDevice?.type)

        h.setDevices(earpiece, speaker, h.device(TYPE_WIRED_HEADSET, 3))
        CallkitConnection.activeConnections["call"] = CallkitConnection()
        // The wired headset wins over a non-manual earpiece request, and telecom is told the wired
        // route, not the requested one.
        h.controller.applyAudioRoute("earpiece", "inCall", false)
        assertEquals(TYPE_WIRED_HEADSET, h.am.communicationDevice?.type)
        assertTrue(synced(CallAudioState.ROUTE_WIRED_HEADSET))

        // Outside a call and a meeting, a Bluetooth device drops the communication device.
        h.setDevices(earpiece, speaker, h.device(TYPE_BLUETOOTH_A2DP, 7))
        h.controller.applyAudioRoute("speaker", "idle", false)
        assertNull(h.am.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, h.am.mode)
    }

    @Test
    fun aMeetingTakesItsExternalDeviceOrTriesAgainLater() {
        // Wired (3) and Bluetooth (7) are both present; the meeting is expected to prefer
        // Bluetooth, the same order DeviceRetryRunnable uses.
        h.setDevices(earpiece, speaker, h.device(TYPE_WIRED_HEADSET, 3), h.device(TYPE_BLUETOOTH_SCO, 7))
        val audioVideo = startMeeting()
        h.controller.applyAudioRoute("speaker", null, false)
        assertEquals(MeetingAudioDeviceType.AUDIO_BLUETOOTH, activeMeetingType(audioVideo))
        assertEquals(TYPE_BLUETOOTH_SCO, h.am.communicationDevice?.type)

        h.setDevices(earpiece, speaker)
        // With no external device listed, reassertExternalDevice is expected to schedule a later
        // retry instead of choosing now.
        h.controller.reassertExternalDevice(h.am)
        // The headset appears only after the retry was scheduled, so the retry must read the
        // device list when it runs; 150 ms of looper time lets it run.
        h.setDevices(earpiece, speaker, h.device(TYPE_WIRED_HEADSET, 3))
        h.idle(150)
        assertEquals(MeetingAudioDeviceType.AUDIO_WIRED_HEADSET, activeMeetingType(audioVideo))
    }

    @Test
    fun communicationDeviceMatchesTheTypeOrItsKin() {
        h.setDevices(speaker, h.device(TYPE_HDMI, 5), h.device(TYPE_BLE_HEADSET, 8), h.device(TYPE_BLUETOOTH_SCO, 7))
        h.controller.applyCommunicationDevice(TYPE_BLUETOOTH_SCO)
        assertEquals(TYPE_BLUETOOTH_SCO, h.am.communicationDevice?.type)

        h.setDevices(speaker, h.device(TYPE_HDMI, 5), h.device(TYPE_BLE_HEADSET, 8), h.device(TYPE_BLUETOOTH_A2DP, 9))
        // With SCO gone, the BLE headset (8) stands in as its kin while A2DP (9) does not, in line
        // with isBluetoothLikeDevice rejecting A2DP.
        h.controller.applyCommunicationDevice(TYPE_BLUETOOTH_SCO)
        assertEquals(TYPE_BLE_HEADSET, h.am.communicationDevice?.type)

        h.setDevices(speaker, h.device(TYPE_USB_HEADSET, 4))
        h.controller.applyCommunicationDevice(TYPE_WIRED_HEADSET)
        assertEquals(TYPE_USB_HEADSET, h.am.communicationDevice?.type)

        h.controller.applyCommunicationDevice(TYPE_BUILTIN_EARPIECE)
        assertEquals(TYPE_USB_HEADSET, h.am.communicationDevice?.type)

        // Asking for the type already in use is expected to end with an already-active log line
        // and no change.
        h.controller.applyCommunicationDevice(TYPE_USB_HEADSET)
        assertTrue(h.logs().last().contains("already active"))
    }

    @Test
    fun telecomRetryReachesAConnectionThatAppearedLater() {
        h.setDevices(earpiece, speaker)
        // No connection exists when the route is applied, so the telecom sync has to try again
        // later.
        h.controller.applyAudioRoute("speaker", "inCall", true)
        CallkitConnection.activeConnections["call"] = CallkitConnection()
        // 300 ms covers the retry delay, and the connection added in the meantime receives the
        // speaker route.
        h.idle(300)
        assertTrue(h.logs().any { it.startsWith("TelecomRouteRetry: setting route ${CallAudioState.ROUTE_SPEAKER}") })

        CallkitConnection.activeConnections.clear()
        h.controller.syncRouteToTelecom(CallAudioState.ROUTE_EARPIECE)
        h.idle(300)
        assertTrue(h.logs().last().contains("giving up"))
    }
}
