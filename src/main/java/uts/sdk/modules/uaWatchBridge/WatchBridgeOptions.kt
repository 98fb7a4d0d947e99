package uts.sdk.modules.uaWatchBridge

import io.dcloud.uts.UTSObject

/**
 * Android stub types for UaWatchBridge module.
 * Android provides no-op implementations.
 */
open class WatchBridgeOptions(
    open var onAction: ((id: String) -> Unit)? = null
) : UTSObject()
