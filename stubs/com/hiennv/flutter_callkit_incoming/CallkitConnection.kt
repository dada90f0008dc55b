// Stand-in for the flutter_callkit_incoming plug-in, which no registry here serves: only what
// this plug-in reads.
package com.hiennv.flutter_callkit_incoming

import android.telecom.Connection

/** A Telecom call connection; the class keeps the active ones by call id. */
class CallkitConnection : Connection() {
    companion object {
        @JvmField
        val activeConnections: MutableMap<String, CallkitConnection> = HashMap()
    }
}
