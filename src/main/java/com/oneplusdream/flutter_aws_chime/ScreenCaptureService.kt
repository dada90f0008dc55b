/*
 * A bound service whose onBind always returns the same plain Binder, with no methods of its own.
 */
package com.oneplusdream.flutter_aws_chime

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/** The bound service that keeps a screen capture running. */
class ScreenCaptureService : Service() {
    private val binder = Binder()

    override fun onBind(intent: Intent?): IBinder = binder
}
