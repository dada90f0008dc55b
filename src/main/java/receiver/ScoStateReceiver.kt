/*
 * Receives SCO audio state broadcasts and answers every waiting caller on a settled state: true
 * for CONNECTED, false for DISCONNECTED or ERROR.
 */
package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import audio.route.AudioRouteController

/** Answers the callers waiting for Bluetooth SCO when its state settles. */
class ScoStateReceiver(private val controller: AudioRouteController) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra defaults to ERROR and answers false; CONNECTING matches no branch and
        // leaves callers waiting.
        when (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> controller.notifyScoCallbacks(true)
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED,
            AudioManager.SCO_AUDIO_STATE_ERROR,
            -> controller.notifyScoCallbacks(false)
        }
    }
}
