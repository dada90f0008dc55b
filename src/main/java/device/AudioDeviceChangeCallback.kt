/*
 * Both handlers ignore changes that involve no external type. On removal, a still-present external
 * device is reasserted. Restoring the built-in route reuses the controller's static currentRoute
 * and manualRoute, so the last choice comes back with its manual flag.
 */
package device

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import audio.route.AudioRouteController
import audio.route.MeetingState

/**
 * Follows external outputs plugged in and out: an added one is taken, and when the last is
 * removed during a call or a meeting, the recorded built-in route comes back.
 */
class AudioDeviceChangeCallback(private val controller: AudioRouteController) : AudioDeviceCallback() {

    /**
     * Fetched through the application context on each access instead of being cached.
     */
    private val audioManager: AudioManager
        get() = controller.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
        if (addedDevices.any { AudioRouteController.isExternalAudioType(it.type) }) {
            controller.reassertExternalDevice(audioManager)
        }
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
        if (removedDevices.none { AudioRouteController.isExternalAudioType(it.type) }) return
        val am = audioManager
        // Two external devices can overlap, for example a Bluetooth headset dropping while wired
        // headphones stay; then the remaining one is taken rather than a built-in route.
        if (AudioRouteController.hasExternalAudioDevice(am)) {
            controller.reassertExternalDevice(am)
        } else if (AudioRouteController.inCallMode || MeetingState.meetingSession != null) {
            controller.applyAudioRoute(AudioRouteController.currentRoute, null, AudioRouteController.manualRoute)
        }
    }
}
