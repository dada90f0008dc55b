/*
 * Singleton state that outlives any controller, read by AudioDeviceChangeCallback and
 * DeviceRetryRunnable, so tests reset each field.
 */
package audio.route

import meeting.MeetingSession

/** The meeting in progress and its content share; null or 0 until a meeting sets them. */
object MeetingState {
    var meetingSession: MeetingSession? = null
    var contentShareSource: ScreenCaptureSource? = null
    var contentWidth = 0
    var contentHeight = 0
    var localAttendeeId: String? = null
}
