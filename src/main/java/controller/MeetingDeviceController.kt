/*
 * Turns the platform's output devices into meeting devices and holds the one chosen. listDevices
 * asks AudioManager for outputs on every call and maps their types onto four kinds. activeDevice
 * is set through MeetingAudioVideo.selectAudioDevice and read by getActiveDevice, which
 * DeviceRetryRunnable uses to skip reselecting.
 */
package controller

import android.media.AudioDeviceInfo
import android.media.AudioManager
import device.MeetingAudioDevice
import device.MeetingAudioDeviceType

/** The meeting's audio devices, made from the platform's output devices. */
class MeetingDeviceController(private val audioManager: AudioManager) {
    internal var activeDevice: MeetingAudioDevice? = null

    fun listDevices(): List<MeetingAudioDevice> =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull { info ->
            val type = when (info.type) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> MeetingAudioDeviceType.AUDIO_BUILTIN_SPEAKER
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> MeetingAudioDeviceType.AUDIO_HANDSET
                // LE audio and hearing aids count as Bluetooth too, so they compete equally in
                // DeviceRetryRunnable's Bluetooth-first choice.
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLE_SPEAKER,
                AudioDeviceInfo.TYPE_HEARING_AID,
                -> MeetingAudioDeviceType.AUDIO_BLUETOOTH
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                -> MeetingAudioDeviceType.AUDIO_WIRED_HEADSET
                else -> null
            }
            // Types mapped to null, such as HDMI, are dropped by mapNotNull; the platform id is
            // kept so devices of equal type stay apart.
            type?.let { MeetingAudioDevice(info.id, info.productName.toString(), it) }
        }

    /** The device last selected, or null. */
    fun getActiveDevice(): MeetingAudioDevice? = activeDevice
}
