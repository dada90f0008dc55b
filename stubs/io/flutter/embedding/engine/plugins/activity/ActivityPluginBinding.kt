// Stand-in for Flutter's engine, which no registry here serves: only what this plug-in calls.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/** The Activity that the engine runs in. */
class ActivityPluginBinding(val activity: Activity)
