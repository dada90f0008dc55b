package device

/** An audio device as the meeting lists it. */
data class MeetingAudioDevice(val id: Int, val label: String, val type: MeetingAudioDeviceType)
