package events

/** Where meeting events to Dart go. */
interface MeetingEventSink
