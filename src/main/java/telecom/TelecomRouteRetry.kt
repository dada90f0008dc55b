/*
 * Given a reflected static field and a CallAudioState route, it reads the field as a map and sets
 * the route on every Connection among its values. A missing or empty map logs giving up. Any
 * exception, reflective or from setAudioRoute, is logged at debug level and swallowed, so the task
 * never throws.
 */
package telecom

import android.telecom.Connection
import android.util.Log
import java.lang.reflect.Field

/** The later try of syncRouteToTelecom: sets the route on the connections that exist by now. */
@Suppress("DEPRECATION")
class TelecomRouteRetry(private val field: Field, private val route: Int) : Runnable {
    override fun run() {
        try {
            // get(null) reads a static field; values that are not Connection are dropped, and a
            // null or non-map result counts as empty.
            val connections = (field.get(null) as? Map<*, *>)?.values?.filterIsInstance<Connection>()
            if (connections.isNullOrEmpty()) {
                Log.i("FlutterAwsChime", "TelecomRouteRetry: still no active CallkitConnection, giving up")
                return
            }
            for (connection in connections) {
                Log.i("FlutterAwsChime", "TelecomRouteRetry: setting route $route, connState=${connection.state}")
                connection.setAudioRoute(route)
            }
        } catch (t: Throwable) {
            Log.d("FlutterAwsChime", "TelecomRouteRetry: skipped or failed: ${t.message}")
        }
    }
}
