/*
 * UTSJSONObject subclass with the same eleven fields as RecordsNotifyTask, declared lateinit, so
 * reading any field before it is assigned throws in Kotlin.
 */
package uts.sdk.modules.uaRecordsNotify

import io.dcloud.uts.UTSJSONObject

open class RecordsNotifyTaskJSONObject : UTSJSONObject() {
    lateinit var taskId: String
    lateinit var type: String
    lateinit var label: String
    lateinit var title: String
    lateinit var startAt: Number
    lateinit var triggerAt: Number
    lateinit var remindBeforeMinutes: Number
    lateinit var remindTitle: String
    lateinit var remindBody: String
    lateinit var dueTitle: String
    lateinit var dueBody: String
}
