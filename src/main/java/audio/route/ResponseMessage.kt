/*
 * Reply messages; value returns each constant's name verbatim, underscores included.
 */
package audio.route

/** The messages sent to Dart in a reply. */
enum class ResponseMessage {
    meeting_session_is_null,
    content_share_start_failed;

    fun value(): String = name
}
