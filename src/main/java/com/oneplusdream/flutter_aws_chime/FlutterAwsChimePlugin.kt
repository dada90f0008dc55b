/*
 * Gives each attached Activity one AudioRouteController, built from the messenger saved at engine
 * attach, so engine attach must come first. Detaching from the activity, whether for a config
 * change or for good, releases and drops the controller. A reattach builds a new one, so the
 * controller never survives a rotation.
 */
package com.oneplusdream.flutter_aws_chime

import audio.route.AudioRouteController
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

/** The plug-in class that Flutter's engine calls. */
class FlutterAwsChimePlugin : FlutterPlugin, ActivityAware {
    private lateinit var messenger: BinaryMessenger

    var controller: AudioRouteController? = null
        private set

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        messenger = binding.binaryMessenger
    }

    /**
     * The controller is released on activity detach, so engine detach has nothing to undo.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        controller = AudioRouteController(messenger, binding.activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        controller?.release()
        controller = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        controller?.release()
        controller = null
    }
}
