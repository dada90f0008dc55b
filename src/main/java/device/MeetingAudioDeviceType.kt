/*
 * MeetingDeviceController maps platform types onto these; everything else is dropped.
 */
package device

/** The kinds of audio device that a meeting tells apart. */
enum class MeetingAudioDeviceType {
    AUDIO_BUILTIN_SPEAKER,
    AUDIO_HANDSET,
    AUDIO_BLUETOOTH,
    AUDIO_WIRED_HEADSET,
}
