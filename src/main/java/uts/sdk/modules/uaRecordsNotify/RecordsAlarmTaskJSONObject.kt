/*
 * Holds the fields of an alarm task as late-initialised properties on a UTSJSONObject; reading any
 * of them before it is assigned throws UninitializedPropertyAccessException.
 */
package uts.sdk.modules.uaRecordsNotify

import io.dcloud.uts.UTSJSONObject

open class RecordsAlarmTaskJSONObject : UTSJSONObject() {
    lateinit var taskId: String
    lateinit var type: String
    lateinit var label: String
    lateinit var title: String
    lateinit var body: String
    lateinit var triggerAt: Number
    lateinit var snoozeText: String
    lateinit var stopText: String
    lateinit var snoozeMinutes: Number
}
