/*
 * Holds two Boolean flags, granted and exactAlarm, both false by default and marked JsonNotNull.
 */
package uts.sdk.modules.uaRecordsNotify

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RecordsNotifyPermission(
    @JsonNotNull
    var granted: Boolean = false,
    @JsonNotNull
    var exactAlarm: Boolean = false
) : UTSObject()
