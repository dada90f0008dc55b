// Stand-in for Flutter's engine, which no registry here serves: only what this plug-in calls.
package io.flutter.embedding.engine.plugins.activity

/** A plug-in that the engine tells of its Activity. */
interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
