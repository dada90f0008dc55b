/*
 * Controls Android audio routing for a call or meeting and reports content-share state to Flutter
 * over a method channel. Constructing an instance registers a device-change callback, a
 * communication-device listener on API 31+ and a SCO state receiver, and adds the instance to a
 * weakly held shared set; release undoes these steps. applyAudioRoute is the central path: it
 * updates shared flags, then resets the platform to normal mode, defers to an attached external
 * device through reassertExternalDevice, or forces speaker or earpiece through AudioManager,
 * Telecom connections and the meeting session's device controller. The route flags and the focus
 * request live in the companion, so every instance reads and writes the same values.
 * stopContentShare tears down screen capture and answers any pending Flutter call with a failure.
 */
package audio.route

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.Connection
import android.util.Log

import audiosession.AudioSession

import com.hiennv.flutter_callkit_incoming.CallkitConnection
import com.oneplusdream.flutter_aws_chime.ScreenCaptureService

import device.AudioDeviceChangeCallback
import device.MeetingAudioDeviceType

import events.MeetingEventSink

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import receiver.ScoStateReceiver

import retry.DeviceRetryRunnable

import state.RouteState

import telecom.TelecomRouteRetry

import java.util.Collections
import java.util.WeakHashMap

@Suppress("DEPRECATION")
class AudioRouteController(binaryMessenger: BinaryMessenger, activity: Activity) {

    /**
     * Flutter call waiting for an answer; replyToMethodCall takes it and clears it, so each call
     * is answered at most once.
     */
    var pendingResult: MethodChannel.Result? = null
    /**
     * These four content-share fields are read and then cleared together by stopContentShare.
     */
    var connectionHandle: ContentShareHandle? = null
    var observer: CaptureSourceObserver? = null
    var serviceConnection: ScreenCaptureConnection? = null
    var serviceBound = false
    /**
     * Last content-share state sent to Flutter, used by setContentShareState to drop repeats.
     */
    var lastState: String? = null
    var eventSink: MeetingEventSink? = null

    val activity: Activity = activity

    val activityHelper = ActivityHelper(activity)
    val routeState = RouteState()

    val methodChannel = MethodChannel(binaryMessenger, "com.oneplusdream.aws.chime.methodChannel")

    val appContext: Context = activity.applicationContext

    /**
     * Main-looper handler that delivers device callbacks, posts channel calls made from other
     * threads, and runs the delayed retries.
     */
    val delayHandler: Handler = Handler(Looper.getMainLooper())

    var communicationDeviceListener: CommunicationDeviceListener? = null

    var scoReceiver: ScoStateReceiver? = null

    val deviceCallback = AudioDeviceChangeCallback(this)

    init {
        // Instances are held weakly, so one that is no longer referenced elsewhere drops out of
        // the set even if release is never called. Access is synchronized because the set is shared.
        synchronized(coordinators) { coordinators.add(this) }
        // A safe cast, so if the service is missing the device callback and the
        // communication-device listener are both skipped.
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        // Passing delayHandler makes the device callbacks arrive on the main thread.
        audioManager?.registerAudioDeviceCallback(deviceCallback, delayHandler)

        // ── API 31+ 通訊裝置變更監聽 ─────────────────────────────────────────
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (audioManager != null) {
                if (communicationDeviceListener == null) {
                    val listener = CommunicationDeviceListener(this)
                    communicationDeviceListener = listener
                    try {
                        audioManager.addOnCommunicationDeviceChangedListener(
                            appContext.mainExecutor, listener,
                        )
                    } catch (t: Throwable) {
                        Log.w("FlutterAwsChime", "addOnCommunicationDeviceChangedListener failed: ${t.message}")
                    }
                }
            }
        }

        if (scoReceiver == null) {
            // The receiver reacts only to the platform's SCO audio state broadcasts.
            val filter = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            val receiver = ScoStateReceiver(this)
            scoReceiver = receiver

            try {
                appContext.registerReceiver(receiver, filter)
            } catch (t: Throwable) {
                Log.w("FlutterAwsChime", "registerReceiver SCO failed: ${t.message}")
            }
        }
    }

    /**
     * Undoes what init registers and leaves the shared set, so a controller that is let go no
     * longer reacts to the platform. A registration that failed makes its removal fail too; that is
     * logged like the registration.
     */
    fun release() {
        synchronized(coordinators) { coordinators.remove(this) }
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        audioManager?.unregisterAudioDeviceCallback(deviceCallback)
        val listener = communicationDeviceListener
        if (listener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                audioManager?.removeOnCommunicationDeviceChangedListener(listener)
            } catch (t: Throwable) {
                Log.w("FlutterAwsChime", "removeOnCommunicationDeviceChangedListener failed: ${t.message}")
            }
        }
        val receiver = scoReceiver
        if (receiver != null) {
            try {
                appContext.unregisterReceiver(receiver)
            } catch (t: Throwable) {
                Log.w("FlutterAwsChime", "unregisterReceiver SCO failed: ${t.message}")
            }
        }
    }

    /**
     * Prebuilt failure result that carries the meeting-session-is-null message.
     */
    val nullSessionResult = MethodResult(false, ResponseMessage.meeting_session_is_null.value())

    /**
     * Callers waiting for SCO or communication-device readiness. Access synchronizes on the list
     * itself, and notifyScoCallbacks drains it.
     */
    val scoWaitCallbacks = ArrayList<(Boolean) -> Unit>()

    /**
     * Does nothing below API 31 or without an AudioManager. Example: if the target is
     * TYPE_BLUETOOTH_SCO and only a BLE headset is listed, the exact match fails, the Bluetooth
     * fallback finds the headset, and it is bound unless its id already equals the active device's
     * id.
     */
    fun applyCommunicationDevice(targetDeviceType: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audioManager == null) return

        try {
            val commDevices = audioManager.availableCommunicationDevices
            // Built only for the log line below.
            val deviceTypeMap = commDevices.joinToString(", ") { "${it.type}(${it.productName})" }

            // 1. 優先精準匹配目標裝置類型
            var matched = commDevices.find { it.type == targetDeviceType }

            // 2. 特例：如果要求 7 (藍牙 SCO) 但找不到，尋找其他藍牙類裝置
            if (matched == null && targetDeviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                matched = commDevices.find {
                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER) ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && it.type == AudioDeviceInfo.TYPE_HEARING_AID)
                }
            }

            // 3. 特例：如果要求 3 (有線耳機/插孔耳機) 但找不到，尋找相容的 USB 或有線類型
            if (matched == null && targetDeviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                matched = commDevices.find {
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                            it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && it.type == AudioDeviceInfo.TYPE_USB_DEVICE)
                }
            }

            // 4. 取得當前已綁定的活躍設備用於比對
            val currentActiveDevice = audioManager.communicationDevice
            Log.i("FlutterAwsChime", "applyCommunicationDevice: targetType=$targetDeviceType, available=[$deviceTypeMap], currentActive=${currentActiveDevice?.type}")

            // 執行精準通訊裝置綁定
            if (matched != null) {
                // 如果即將綁定的設備已經是當前生效的設備，則略過重複綁定
                if (currentActiveDevice != null && currentActiveDevice.id == matched.id) {
                    Log.i("FlutterAwsChime", "applyCommunicationDevice: target device is already active communication device, skipping redundant bind")
                    return
                }

                // The boolean result is only logged; a failed bind has no fallback. Reading the
                // device back afterwards logs what actually took effect.
                val success = audioManager.setCommunicationDevice(matched)
                val afterActive = audioManager.communicationDevice
                Log.i("FlutterAwsChime", "applyCommunicationDevice result: success=$success, activeAfter=${afterActive?.type} (${afterActive?.productName})")
            } else {
                Log.w("FlutterAwsChime", "applyCommunicationDevice: targetType=$targetDeviceType not found in availableCommunicationDevices")
            }
        } catch (e: Exception) {
            Log.e("FlutterAwsChime", "applyCommunicationDevice error: ${e.message}", e)
        }
    }

    /**
     * Flutter expects platform-side channel calls on the main thread. Calls from other threads are
     * posted in order on delayHandler. No result callback is passed, so replies from Dart are
     * ignored.
     */
    fun invokeOnMainThread(method: ChannelMethod, arguments: Any?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            methodChannel.invokeMethod(method.methodName(), arguments, null)
        } else {
            delayHandler.post {
                methodChannel.invokeMethod(method.methodName(), arguments, null)
            }
        }
    }

    /**
     * Repeats are dropped except "failed". Example: "started" then "started" sends once, while
     * "failed" twice sends twice. lastState is updated before sending either way.
     */
    fun setContentShareState(state: String, error: String?) {
        if (state != "failed" && lastState == state) return
        lastState = state
        invokeOnMainThread(
            ChannelMethod.contentShareStateChanged,
            mapOf(
                "state" to state,
                "error" to error,
            ),
        )
    }

    /**
     * 內部統一的音訊路由執行中樞，負責依據最高指導原則順序執行實體套用。
     */
    fun applyAudioRoute(route: String, chimeState: String?, manual: Boolean): Boolean {

        // Matching ignores case and surrounding spaces, so " Speaker " becomes "speaker". A null
        // chimeState, or one not listed below, leaves inCallMode unchanged. Returns false only
        // when a reset is refused because a meeting session exists; every other path returns true.
        val normalizedRoute = route.trim().lowercase()

        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // 更新通話狀態旗標
        chimeState?.let { newState ->
            when (newState) {
                "ringing", "inCall" -> inCallMode = true
                "idle", "record", "voiceMessage" -> inCallMode = false
            }
        }

        // 重置音訊，清理狀態防止殘留
        if (normalizedRoute == "reset" || normalizedRoute == "normal") {
            val sdkInt = Build.VERSION.SDK_INT
            Log.i("FlutterAwsChime", "internalApplyAudioRoute: resetting audio route to normal (SDK_INT=$sdkInt)")
            // The flags are reset and the SCO waiters are failed before the session check, so a
            // refused reset still leaves the shared route at speaker, not manual and not in call.
            currentRoute = "speaker"
            manualRoute = false
            inCallMode = false

            // 通知所有等待 SCO 的呼叫者失敗
            notifyScoCallbacks(false)

            // 如果 meetingSession 仍存在，跳過重置
            if (MeetingState.meetingSession != null) {
                Log.w("FlutterAwsChime", "internalApplyAudioRoute: meetingSession is active, skip resetting to normal")
                return false
            }

            // 同時處理舊版 SCO 與新版 Communication Device 的關閉與清理
            if (sdkInt >= Build.VERSION_CODES.S) {
                // On API 31+ the communication device replaces SCO, so only the branch that fits
                // the running API level is torn down.
                am.clearCommunicationDevice()
            } else {
                am.setBluetoothScoOn(false)
                am.stopBluetoothSco()
            }
            am.isSpeakerphoneOn = false
            am.mode = AudioManager.MODE_NORMAL

            AudioSession.deactivate()

            // 釋放音訊焦點
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Before API 26, focus is abandoned by listener. From API 26 the stored request is
                // used and then nulled, so a second reset skips it. A null request means there is
                // nothing to abandon.
                val result = am.abandonAudioFocus(audioFocusListener)
                Log.i("FlutterAwsChime", "releaseAudioFocus (legacy): abandon result=$result")
            } else {
                val focusRequest = audioFocusRequest
                if (focusRequest != null) {
                    val result = am.abandonAudioFocusRequest(focusRequest)
                    Log.i("FlutterAwsChime", "releaseAudioFocus (API >= 26): abandon result=$result")
                    audioFocusRequest = null
                }
            }

            return true
        }

        AudioSession.activate(am)

        // 檢查外部裝置
        val isSpeaker = normalizedRoute == "speaker"
        // Counts any output of an external type, for example a connected A2DP sink or wired
        // headphones, even if audio is not routed to it yet.
        val hasExternal = hasExternalAudioDevice(am)
        val sdkInt = Build.VERSION.SDK_INT

        Log.i(
            "FlutterAwsChime",
            "internalApplyAudioRoute: route=$normalizedRoute, isSpeaker=$isSpeaker, hasExternal=$hasExternal, isManual=$manual, SDK_INT=$sdkInt, currentMode=${am.mode}"
        )

        // 策略：外部裝置優先原則（自動套用時不打斷現有外部裝置呼叫）
        if (hasExternal && !manual) {
            Log.i(
                "FlutterAwsChime",
                "internalApplyAudioRoute: external audio device detected and not manual override, skipping built-in route ($normalizedRoute)"
            )
            // This branch leaves currentRoute and manualRoute unchanged and returns true whether
            // or not a device was bound.
            reassertExternalDevice(am)
            return true
        }

        // 僅記錄 speaker / earpiece 路由
        if (normalizedRoute == "speaker" || normalizedRoute == "earpiece") {
            // Other strings, such as "bluetooth", are not stored but still continue below. Because
            // isSpeaker is false for them, they end on the earpiece.
            currentRoute = normalizedRoute
            manualRoute = manual
        }

        // 關閉/清理現有的藍牙/通訊設備狀態
        am.isBluetoothScoOn = false
        am.stopBluetoothSco()

        if (sdkInt >= Build.VERSION_CODES.S) {
            // 清除目前的通訊裝置
            am.clearCommunicationDevice()
        }

        // 設為通訊模式
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        // Example: "earpiece" gives TYPE_BUILTIN_EARPIECE and ROUTE_EARPIECE, and turns
        // speakerphone off.
        val targetDeviceType =
            if (isSpeaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE

        // 同步 Telecom 音訊狀態
        syncRouteToTelecom(
            if (isSpeaker) CallAudioState.ROUTE_SPEAKER
            else CallAudioState.ROUTE_EARPIECE,
        )

        // On API 31+ this legacy flag is set and the communication device is also bound by the
        // next call.
        am.isSpeakerphoneOn = isSpeaker

        if (sdkInt >= Build.VERSION_CODES.S) {
            applyCommunicationDevice(targetDeviceType)
        }

        // 若 Chime 會話已存在，則鏡像切換當前音訊端點狀態
        MeetingState.meetingSession?.let { session ->
            val devices = session.audioVideo.deviceController.listDevices()

            if (isSpeaker) {
                val speaker = devices.find { it.type == MeetingAudioDeviceType.AUDIO_BUILTIN_SPEAKER }
                if (speaker != null) {
                    session.audioVideo.selectAudioDevice(speaker)
                }
            } else {
                val earpiece = devices.find { it.type == MeetingAudioDeviceType.AUDIO_HANDSET }
                if (earpiece != null) {
                    session.audioVideo.selectAudioDevice(earpiece)
                }
            }
        }

        return true
    }

    /**
     * 內部統一的 SCO/通訊設備就緒等待監聽器彙報機制
     */
    fun notifyScoCallbacks(success: Boolean) {
        // The list is copied and cleared under the lock and the callbacks run outside it. A
        // callback can therefore register a new waiter without a deadlock or a concurrent change,
        // and each waiter is called once.
        val callbacks = synchronized(scoWaitCallbacks) {
            val list = ArrayList(scoWaitCallbacks)
            scoWaitCallbacks.clear()
            list
        }

        if (callbacks.isNotEmpty()) {
            Log.i("FlutterAwsChime", "notifyScoCallbacks: dispatching success=$success to ${callbacks.size} waiting callers")
            for (callback in callbacks) {
                try {
                    // Each callback's exception is caught on its own, so one failing waiter does
                    // not stop the rest.
                    callback(success)
                } catch (t: Throwable) {
                    Log.w("FlutterAwsChime", "scoWaitCallback error: ${t.message}")
                }
            }
        }
    }

    /**
     * 重新套用外部音訊裝置（藍牙優先，其次有線）。
     * 僅在通話中（inCallMode || meetingSession != null）切換至通訊模式。
     */
    fun reassertExternalDevice(am: AudioManager) {
        // 是否在通話中
        val isCallActive = inCallMode || MeetingState.meetingSession != null

        // 優先選擇藍牙裝置，其次有線耳機
        MeetingState.meetingSession?.let { session ->
            val devices = session.audioVideo.deviceController.listDevices()

            val btDevice = devices.find {
                it.type == MeetingAudioDeviceType.AUDIO_BLUETOOTH
            }
            val wiredDevice = devices.find {
                it.type == MeetingAudioDeviceType.AUDIO_WIRED_HEADSET
            }

            // Bluetooth is chosen over wired: with both listed, the Bluetooth device is selected.
            // Selection happens only when its id differs from the active device's id.
            val bestExternalDevice = btDevice ?: wiredDevice
            if (bestExternalDevice != null) {
                val activeDevice = session.audioVideo.deviceController.getActiveDevice()
                if (activeDevice?.id != bestExternalDevice.id) {
                    Log.i("FlutterAwsChime", "reassertExternalDevice: choosing active external device ${bestExternalDevice.label}")
                    session.audioVideo.selectAudioDevice(bestExternalDevice)
                }
            } else {
                // 裝置列表中沒有外部裝置，延遲 150ms 後重試
                // The retry is posted 150 ms later, but the physical-output scan below still runs
                // now.
                delayHandler.postDelayed(DeviceRetryRunnable(), 150L)
            }
        }

        // ── Fallback: scan physical sink devices (works on all API levels) ────
        val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // This scan runs whether or not the session step above selected a device.
        for (device in outputs) {
            // Hearing aids are not in this set, though isExternalAudioType counts them, so an
            // attached hearing aid alone falls through to the wired loop.
            val isBluetooth = device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            (device.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                                    device.type == AudioDeviceInfo.TYPE_BLE_SPEAKER))

            if (isBluetooth) {
                // In a call, Telecom is told first, then the mode and speaker are set, then
                // Bluetooth is bound in the way the API level supports.
                if (isCallActive) {
                    // 藍牙耳機：通話中將路由切到藍牙
                    syncRouteToTelecom(CallAudioState.ROUTE_BLUETOOTH)
                    am.mode = AudioManager.MODE_IN_COMMUNICATION
                    am.isSpeakerphoneOn = false

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        applyCommunicationDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                    } else {
                        // API 31 以下改用 SCO
                        am.startBluetoothSco()
                        am.isBluetoothScoOn = true
                    }
                } else {
                    // 閒置時，清除所有的 SCO 綁定
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        am.clearCommunicationDevice()
                    } else {
                        am.isBluetoothScoOn = false
                        am.stopBluetoothSco()
                    }
                    am.mode = AudioManager.MODE_NORMAL
                }
                // Returns after the first Bluetooth output in either case. Example: with a
                // Bluetooth speaker and a wired headset both present, only the Bluetooth path
                // runs.
                return
            }
        }

        // 沒有藍牙裝置時，檢查有線 / USB 耳機
        // On API 31+ the first wired match returns after binding the wired headset type. Below
        // that, or when idle, the loop breaks after the first match.
        for (device in outputs) {
            // TYPE_USB_DEVICE is not in this set, although the wired fallback in
            // applyCommunicationDevice accepts it.
            val isWired = device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    device.type == AudioDeviceInfo.TYPE_USB_HEADSET

            if (isWired) {
                if (isCallActive) {
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt >= Build.VERSION_CODES.S) {
                        // The Bluetooth binding is removed first, so the wired headset does not
                        // compete with a leftover SCO or communication device.
                        am.clearCommunicationDevice()
                    } else {
                        am.isBluetoothScoOn = false
                        am.stopBluetoothSco()
                    }
                    syncRouteToTelecom(CallAudioState.ROUTE_WIRED_HEADSET)
                    am.mode = AudioManager.MODE_IN_COMMUNICATION
                    am.isSpeakerphoneOn = false
                    if (sdkInt >= Build.VERSION_CODES.S) {
                        applyCommunicationDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET)
                        return
                    }
                } else {
                    // When idle, only the mode is reset; SCO and the communication device are left
                    // as they are.
                    am.mode = AudioManager.MODE_NORMAL
                }
                break
            }
        }
    }

    /**
     * The pending result is taken and cleared before replying, so a second call does nothing. On
     * failure the content-share state also becomes "failed" with the arguments as its error, and
     * then the error is sent with code "Failed".
     */
    fun replyToMethodCall(arguments: String?, result: Boolean) {
        val callback = pendingResult
        pendingResult = null
        if (callback == null) return
        if (result) {
            callback.success(mapOf(
                "result" to result,
                "arguments" to arguments,
            ))
        } else {
            setContentShareState("failed", arguments)
            callback.error(
                "Failed",
                "MethodChannelHandler failed",
                mapOf(
                    "result" to result,
                    "arguments" to arguments,
                ),
            )
        }
    }

    /**
     * The fields are read and cleared before teardown, so a repeated call finds them null. The
     * nested finally blocks make each later step run even if an earlier one throws; the exception
     * still propagates after the reply. Any pending call is always answered with
     * content_share_start_failed.
     */
    fun stopContentShare() {
        val handle = connectionHandle
        val obs = observer
        val conn = serviceConnection
        val bound = serviceBound

        connectionHandle = null
        observer = null
        serviceConnection = null
        serviceBound = false

        // 確保在最終結束時清理共享視訊尺寸資料
        MeetingState.contentShareSource = null
        MeetingState.contentWidth = 0
        MeetingState.contentHeight = 0

        try {
            if (handle != null) {
                try {
                    // The observer is removed before the capture stops, and release runs even if
                    // stop throws.
                    if (obs != null) handle.captureSource.observers.remove(obs)
                } finally {
                    try {
                        handle.stop(bound)
                    } finally {
                        handle.release()
                    }
                }
            } else {
                // The service is unbound here only when there is no handle; with a handle, the
                // bound flag is passed to stop instead.
                if (bound && conn != null) {
                    appContext.unbindService(conn)
                }
            }
        } finally {
            try {
                // The service is stopped whether or not the steps above threw.
                appContext.stopService(Intent(appContext, ScreenCaptureService::class.java))
            } finally {
                replyToMethodCall(ResponseMessage.content_share_start_failed.value(), false)
            }
        }
    }

    /**
     * 將目前的路由同步至 Telecom 中的 CallkitConnection。
     */
    fun syncRouteToTelecom(targetRoute: Int) {
        try {
            // Reads the private static map of live connections by reflection; get(null) works
            // because the field is static.
            val connectionsField = CallkitConnection::class.java.getDeclaredField("activeConnections")
            connectionsField.isAccessible = true
            // If the value is not a Map the cast gives null, which is handled like an empty map
            // and leads to a retry.
            val connectionsMap = connectionsField.get(null) as? Map<*, *>

            if (connectionsMap.isNullOrEmpty()) {
                Log.i("FlutterAwsChime", "syncRouteToTelecom: no active CallkitConnection found (size=0), scheduling retry")
                // Each empty lookup schedules one retry 300 ms later, with the same field and
                // target route.
                delayHandler.postDelayed(TelecomRouteRetry(connectionsField, targetRoute), 300L)
                return
            }

            for (connection in connectionsMap.values) {
                // Values that are not Telecom Connections are skipped.
                if (connection is Connection) {
                    val currentState = connection.callAudioState
                    Log.i("FlutterAwsChime", "syncRouteToTelecom: syncing route -> currentRoute=${currentState?.route}, targetRoute=$targetRoute, connState=${connection.state}")
                    connection.setAudioRoute(targetRoute)
                }
            }
        } catch (t: Throwable) {
            // 找不到欄位或呼叫失敗時略過並記錄，避免 crash
            Log.d("FlutterAwsChime", "syncRouteToTelecom: skipped or failed: ${t.message}")
        }
    }

    companion object {
        var activeHandler: RouteHandler? = null
        /**
         * Shared focus request, which a reset abandons and then clears.
         */
        var audioFocusRequest: AudioFocusRequest? = null

        /**
         * Route state is shared by all instances: speaker by default, not manual, not in call.
         */
        var currentRoute: String = "speaker"
        var inCallMode = false
        var manualRoute = false

        /**
         * Weak keys let an unreferenced controller drop out of the set without an explicit
         * release.
         */
        val coordinators: MutableSet<AudioRouteController> = Collections.newSetFromMap(
            WeakHashMap<AudioRouteController, Boolean>()
        )
        val mainHandler = Handler(Looper.getMainLooper())

        /**
         * No-op listener used by the legacy abandonAudioFocus, which matches by listener, so this
         * same instance has to be the one focus was requested with.
         */
        val audioFocusListener = AudioManager.OnAudioFocusChangeListener { }

        /**
         * Sends nothing when there is no local attendee id. Example: attendee "a1" yields
         * "a1#content" with tileId -1 and the stored content size, which stopContentShare sets to
         * zero.
         */
        fun notifyContentTileAdded(controller: AudioRouteController) {
            val attendeeId = MeetingState.localAttendeeId
            if (attendeeId != null) {
                val contentTileJson = mapOf(
                    "attendeeId" to "$attendeeId#content",
                    "tileId" to -1,
                    "videoStreamContentWidth" to MeetingState.contentWidth,
                    "videoStreamContentHeight" to MeetingState.contentHeight,
                    "isLocalTile" to true,
                    "isContent" to true,
                )

                controller.invokeOnMainThread(ChannelMethod.videoTileAdd, contentTileJson)
            }
        }

        /** 是否為外接音訊裝置（藍牙、有線、USB 耳機、BLE、助聽器） */
        fun isExternalAudioType(type: Int): Boolean {
            // The BLE types are checked only on API 31+ and hearing aids only on API 28+.
            return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            (type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                                    type == AudioDeviceInfo.TYPE_BLE_SPEAKER)) ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                            type == AudioDeviceInfo.TYPE_HEARING_AID)
        }

        /**
         * On API 31+ the bound communication device is checked, so a BLE headset counts and A2DP
         * does not. A null device gives false.
         */
        fun isBluetoothScoActive(am: AudioManager): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                isBluetoothLikeDevice(am.communicationDevice)
            } else {
                @Suppress("DEPRECATION")
                am.isBluetoothScoOn
            }
        }

        /**
         * True if any output device is one of the external types.
         */
        fun hasExternalAudioDevice(am: AudioManager): Boolean {
            return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { isExternalAudioType(it.type) }
        }

        fun isBluetoothLikeDevice(device: AudioDeviceInfo?): Boolean {
            // A null device has a null type and falls to else, giving false. Example:
            // TYPE_BLE_HEADSET on API 30 gives false.
            return when (device?.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> true

                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLE_SPEAKER,
                    -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

                AudioDeviceInfo.TYPE_HEARING_AID ->
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

                else -> false
            }
        }
    }
}
