/*
 * Supplies the Android side of the watch bridge as no-op functions: activation logs a notice and
 * returns false, snapshot and acknowledgement calls ignore their input, and the queries return
 * fixed JSON. The ByJs functions forward to these function values, so JS callers get the same
 * results.
 */
package uts.sdk.modules.uaWatchBridge

import io.dcloud.uts.console

/**
 * UTS module for the Android platform.
 *
 * Android does not support Apple Watch bridge.
 */
val activateWatchBridge: (WatchBridgeOptions) -> Boolean = fun (options: WatchBridgeOptions): Boolean {
    console.log("[ua-watch-bridge] Android 平台不支持 Apple Watch 桥接")
    return false
}

val syncWatchSnapshot: (String) -> Unit = fun (snapshotJson: String) {}

val requestWatchSnapshot: () -> Unit = fun () {}

val getWatchStateJson: () -> String = fun (): String {
    // Every flag is false, including supported, so callers can detect the missing bridge from this
    // state alone.
    return "{\"supported\":false,\"activated\":false,\"paired\":false,\"watchAppInstalled\":false,\"reachable\":false}"
}

val pullWatchActionsJson: () -> String = fun (): String {
    return "[]"
}

val ackWatchActions: (String) -> Unit = fun (idsJson: String) {}

/**
 * JS 对象版本方法：将 JS 回调包装为 WatchBridgeOptions 后转发。
 */
fun activateWatchBridgeByJs(options: WatchBridgeOptionsJSONObject): Boolean {
    // onAction is read when the wrapper runs, and a null callback is skipped, though
    // activateWatchBridge here never calls it.
    return activateWatchBridge(WatchBridgeOptions(
        onAction = fun (id: String) {
            options.onAction?.invoke(id)
        }
    ))
}

fun syncWatchSnapshotByJs(snapshotJson: String) {
    syncWatchSnapshot(snapshotJson)
}

fun requestWatchSnapshotByJs() {
    requestWatchSnapshot()
}

fun getWatchStateJsonByJs(): String {
    return getWatchStateJson()
}

fun pullWatchActionsJsonByJs(): String {
    return pullWatchActionsJson()
}

fun ackWatchActionsByJs(idsJson: String) {
    ackWatchActions(idsJson)
}
