package meeting

/** The meeting in progress. */
class MeetingSession(val audioVideo: MeetingAudioVideo)
