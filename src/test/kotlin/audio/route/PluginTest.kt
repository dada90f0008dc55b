package audio.route

import android.media.AudioDeviceInfo
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    @Test
    fun attachCreatesAControllerRegisteredWithThePlatformAndDetachLetsItGo() {
        val h = PluginHarness()
        h.setDevices(h.device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2))
        h.controller.applyAudioRoute("speaker", "inCall", false)
        h.plugIn(h.device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 7))
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, h.am.communicationDevice?.type)

        val first = h.controller
        h.plugin.onDetachedFromActivityForConfigChanges()
        assertNull(h.plugin.controller)
        h.plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(h.activity))
        assertNotSame(first, h.controller)
        h.plugin.onDetachedFromActivity()
        assertNull(h.plugin.controller)
    }
}
