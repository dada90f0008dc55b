/*
 * Selecting a device only records it in the device controller; nothing here changes the platform
 * route.
 */
package meeting

import controller.MeetingDeviceController
import device.MeetingAudioDevice

/** The meeting's audio and video: its devices and the one it plays through. */
class MeetingAudioVideo(val deviceController: MeetingDeviceController) {
    fun selectAudioDevice(device: MeetingAudioDevice) {
        deviceController.activeDevice = device
    }
}
