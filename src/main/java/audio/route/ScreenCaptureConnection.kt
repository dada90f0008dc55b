/*
 * Keeps the binder handed over on connect and drops it on disconnect. Only these callbacks can set
 * it, so null means not connected yet or lost.
 */
package audio.route

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/** The connection to ScreenCaptureService; holds the service's binder while connected. */
class ScreenCaptureConnection : ServiceConnection {
    var binder: IBinder? = null
        private set

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        binder = service
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        binder = null
    }
}
