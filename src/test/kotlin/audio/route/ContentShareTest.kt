/*
 * Tests the content-share side of the controller: state messages to Dart, the local content tile,
 * the single pending method reply, and the teardown done by stopContentShare. The harness records
 * each message as channel name plus decoded arguments. pending installs a MethodChannel.Result
 * that records replies, so every assertion compares plain strings.
 */
package audio.route

import android.content.Context
import android.content.Intent
import com.oneplusdream.flutter_aws_chime.ScreenCaptureService
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContentShareTest {
    private val h = PluginHarness()
    private val channel = "com.oneplusdream.aws.chime.methodChannel"
    private val replies = mutableListOf<String>()

    /**
     * Each call replaces pendingResult with a fresh recorder writing into the same replies list.
     */
    private fun pending() {
        h.controller.pendingResult = object : MethodChannel.Result {
            override fun success(result: Any?) { replies += "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += "error $errorCode $errorDetails" }
            override fun notImplemented() { replies += "notImplemented" }
        }
    }

    private fun state(name: String) = "$channel contentShareStateChanged {state=$name, error=null}"

    @Test
    fun stateChangesReachDartOnceAndInOrder() {
        // A repeated started is expected to be sent once, while each repeated failed is sent
        // again.
        h.controller.setContentShareState("started", null)
        h.controller.setContentShareState("started", null)
        h.controller.setContentShareState("failed", null)
        h.controller.setContentShareState("failed", null)
        assertEquals(listOf(state("started"), state("failed"), state("failed")), h.messages)

        h.messages.clear()
        // Calls from another thread are expected to be posted to the main looper: nothing arrives
        // before idle, then both arrive in call order.
        val worker = Thread {
            h.controller.setContentShareState("stopped", null)
            h.controller.setContentShareState("started", null)
        }
        worker.start()
        worker.join()
        assertEquals(emptyList<String>(), h.messages)
        h.idle()
        assertEquals(listOf(state("stopped"), state("started")), h.messages)
    }

    @Test
    fun theLocalContentTileNeedsTheAttendeeId() {
        // Without a local attendee id no tile message is sent.
        AudioRouteController.notifyContentTileAdded(h.controller)
        assertEquals(emptyList<String>(), h.messages)
        MeetingState.localAttendeeId = "me"
        MeetingState.contentWidth = 1280
        MeetingState.contentHeight = 720
        // The expected tile uses the attendee id with a content suffix, tileId -1, and the 1280 by
        // 720 size taken from MeetingState.
        AudioRouteController.notifyContentTileAdded(h.controller)
        assertEquals(
            listOf("$channel videoTileAdd {attendeeId=me#content, tileId=-1, videoStreamContentWidth=1280, videoStreamContentHeight=720, isLocalTile=true, isContent=true}"),
            h.messages,
        )
    }

    @Test
    fun thePendingCallIsAnsweredOnce() {
        pending()
        // Answering is expected to consume pendingResult, which is why pending is called again
        // before the next reply.
        h.controller.replyToMethodCall("shared", true)
        pending()
        // A failed reply also sends a failed state carrying the message as its error; the third
        // call finds no pending result and sends nothing.
        h.controller.replyToMethodCall("denied", false)
        h.controller.replyToMethodCall("again", false)
        assertEquals(listOf("success {result=true, arguments=shared}", "error Failed {result=false, arguments=denied}"), replies)
        assertEquals(listOf("$channel contentShareStateChanged {state=failed, error=denied}"), h.messages)
    }

    @Test
    fun stopContentShareTearsEverythingDown() {
        // The application's shadow records unbind and stop calls for the checks below.
        val app = shadowOf(h.activity.application)
        val source = ScreenCaptureSource()
        val observer = object : CaptureSourceObserver {}
        val other = object : CaptureSourceObserver {}
        source.observers += listOf(observer, other)
        val connection = ScreenCaptureConnection()
        // Binding for real makes the later unbind visible to Robolectric.
        h.activity.applicationContext.bindService(Intent(h.activity, ScreenCaptureService::class.java), connection, Context.BIND_AUTO_CREATE)
        MeetingState.contentShareSource = source
        MeetingState.contentWidth = 1280
        // Handle, observer, connection and bound flag are set directly, as a running share would
        // leave them.
        h.controller.connectionHandle = ContentShareHandle(source, h.activity.applicationContext, connection)
        h.controller.observer = observer
        h.controller.serviceConnection = connection
        h.controller.serviceBound = true
        pending()

        // One stop is expected to clear all observers, unbind once, stop the service, clear the
        // source and size in MeetingState, and answer the pending call with
        // content_share_start_failed.
        h.controller.stopContentShare()
        assertTrue(source.observers.isEmpty())
        assertEquals(listOf(connection), app.unboundServiceConnections)
        assertEquals(ScreenCaptureService::class.java.name, app.nextStoppedService.component?.className)
        assertEquals(null, MeetingState.contentShareSource)
        assertEquals(0, MeetingState.contentWidth)
        assertEquals(listOf("error Failed {result=false, arguments=content_share_start_failed}"), replies)

        // A handle that was never bound is not unbound; without a handle the connection is.
        h.controller.connectionHandle = ContentShareHandle(source, h.activity.applicationContext, connection)
        h.controller.stopContentShare()
        assertEquals(1, app.unboundServiceConnections.size)
        h.controller.serviceConnection = connection
        h.controller.serviceBound = true
        h.controller.stopContentShare()
        assertEquals(2, app.unboundServiceConnections.size)
        // A fourth stop finds nothing left to unbind, and the pending result was used up by the
        // first stop, so only one reply exists.
        h.controller.stopContentShare()
        assertEquals(2, app.unboundServiceConnections.size)
        assertEquals(1, replies.size)
    }
}
