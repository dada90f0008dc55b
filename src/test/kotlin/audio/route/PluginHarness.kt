/*
 * Besides standing in for the engine, it resets the static route, meeting, audio-session and
 * connection state in its constructor. It also offers helpers that build devices with chosen ids,
 * change the device lists, and run the main looper. A harness built after a test sets static state
 * would wipe that state, so tests create it first.
 */
package audio.route

import android.app.Activity
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import audiosession.AudioSession
import com.hiennv.flutter_callkit_incoming.CallkitConnection
import com.oneplusdream.flutter_aws_chime.FlutterAwsChimePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.time.Duration

/** Does the engine's part: attaches the plug-in, records each channel message and hands it on. */
class PluginHarness(private val onMessage: (String) -> Unit = {}) {
    // Each entry is the channel name, a space, then the payload decoded as UTF-8 text.
    val messages = mutableListOf<String>()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val am = activity.applicationContext.getSystemService(AudioManager::class.java)!!
    val shadowAm = shadowOf(am)
    val plugin = FlutterAwsChimePlugin()

    init {
        // Static state survives between tests in one process, so every field is reset before
        // attaching, with currentRoute starting at speaker.
        AudioRouteController.currentRoute = "speaker"
        AudioRouteController.inCallMode = false
        AudioRouteController.manualRoute = false
        AudioRouteController.audioFocusRequest = null
        MeetingState.meetingSession = null
        MeetingState.contentShareSource = null
        MeetingState.contentWidth = 0
        MeetingState.contentHeight = 0
        MeetingState.localAttendeeId = null
        // Clearing the active flag makes the first route request focus again.
        AudioSession.deactivate()
        CallkitConnection.activeConnections.clear()
        val messenger = object : BinaryMessenger {
            override fun send(channel: String, message: ByteBuffer?) {
                val text = "$channel ${Charsets.UTF_8.decode(message!!)}"
                messages += text
                onMessage(text)
            }
        }
        // Engine attach comes first so the messenger exists when activity attach creates the
        // controller.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
    }

    // Throws if read after activity detach, when the plug-in has dropped its controller.
    val controller: AudioRouteController get() = plugin.controller!!

    /** Makes a platform device; ids tell devices apart as on a phone. */
    fun device(type: Int, id: Int): AudioDeviceInfo {
        // The builder sets no id, so the id is written into the port handle's field by reflection.
        val info = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        val port = ReflectionHelpers.getField<Any>(info, "mPort")
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
        return info
    }

    /** Devices the platform has, as outputs and as communication devices. */
    fun setDevices(vararg devices: AudioDeviceInfo) {
        shadowAm.setOutputDevices(devices.toList())
        shadowAm.setAvailableCommunicationDevices(devices.toList())
    }

    fun plugIn(device: AudioDeviceInfo) {
        // Only the output change notifies callbacks, so one device-added event reaches
        // AudioDeviceChangeCallback.
        shadowAm.addAvailableCommunicationDevice(device, false)
        shadowAm.addOutputDevice(device, true)
    }

    fun unplug(device: AudioDeviceInfo) {
        shadowAm.removeAvailableCommunicationDevice(device, false)
        shadowAm.removeOutputDevice(device, true)
    }

    // Runs due main-looper tasks; a positive millis also advances the clock so that delayed posts
    // run.
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun logs(): List<String> = ShadowLog.getLogsForTag("FlutterAwsChime").map { it.msg }
}
