/*
 * Asks for call audio focus once per session. activate sets the active flag and requests
 * AUDIOFOCUS_GAIN with voice-communication attributes, sending focus changes to
 * AudioRouteController.audioFocusListener. deactivate only clears the flag.
 */
package audiosession

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import audio.route.AudioRouteController

/** The call audio session: asks for call audio focus once while the session is active. */
@Suppress("DEPRECATION")
object AudioSession {
    private var active = false

    fun activate(am: AudioManager) {
        // Repeat calls while active request nothing, even if focus was lost in between.
        if (active) return
        active = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setOnAudioFocusChangeListener(AudioRouteController.audioFocusListener)
                .build()
            // Saved before the request so the exact object can later be abandoned, as
            // AudioRouteTest checks with assertSame.
            AudioRouteController.audioFocusRequest = request
            am.requestAudioFocus(request)
        } else {
            // Before API 26 focus is requested by stream type, and audioFocusRequest is left as it
            // was.
            am.requestAudioFocus(AudioRouteController.audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    /** Ends the session; the focus itself is released by the caller. */
    fun deactivate() {
        active = false
    }
}
