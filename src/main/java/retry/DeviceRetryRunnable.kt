/*
 * Holds no state: each run reads MeetingState, so if the meeting ended or no Bluetooth or wired
 * device is listed, it returns without selecting.
 */
package retry

import audio.route.MeetingState
import device.MeetingAudioDeviceType

/**
 * Posted when the meeting listed no external device: makes the meeting's choice once more,
 * Bluetooth first, then wired, and posts nothing further.
 */
class DeviceRetryRunnable : Runnable {
    override fun run() {
        val audioVideo = MeetingState.meetingSession?.audioVideo ?: return
        val devices = audioVideo.deviceController.listDevices()
        val best = devices.find { it.type == MeetingAudioDeviceType.AUDIO_BLUETOOTH }
            ?: devices.find { it.type == MeetingAudioDeviceType.AUDIO_WIRED_HEADSET }
            ?: return
        // Comparing ids skips selecting a device that is already active.
        if (audioVideo.deviceController.getActiveDevice()?.id != best.id) {
            audioVideo.selectAudioDevice(best)
        }
    }
}
