/*
 * Reports SCO success when the platform's communication device changes to one AudioRouteController
 * treats as Bluetooth-like. Other changes are ignored here, and negative answers come from
 * ScoStateReceiver.
 */
package audio.route

import android.media.AudioDeviceInfo
import android.media.AudioManager

/** Answers the callers waiting for Bluetooth SCO when the communication device turns Bluetooth. */
class CommunicationDeviceListener(
    private val controller: AudioRouteController,
) : AudioManager.OnCommunicationDeviceChangedListener {
    override fun onCommunicationDeviceChanged(device: AudioDeviceInfo?) {
        if (AudioRouteController.isBluetoothLikeDevice(device)) controller.notifyScoCallbacks(true)
    }
}
