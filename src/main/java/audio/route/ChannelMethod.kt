/*
 * Dart method names; methodName returns each constant's name exactly as written.
 */
package audio.route

/** The Dart methods that the plug-in calls on its channel. */
enum class ChannelMethod {
    contentShareStateChanged,
    videoTileAdd;

    fun methodName(): String = name
}
