package uts.sdk.modules.uaWatchBridge

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * JS 对象版本 — 供 JS 调用方使用
 */
open class WatchBridgeOptionsJSONObject : UTSJSONObject() {
    /**
     * Nullable; the Android wrapper skips the call when it is null.
     */
    open var onAction: UTSCallback? = null
}
