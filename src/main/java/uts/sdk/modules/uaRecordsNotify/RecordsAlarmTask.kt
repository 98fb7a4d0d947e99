/*
 * Alarm task record whose field names match the JSON keys RecordsAlarmNative reads, with triggerAt
 * compared in epoch milliseconds; every field must be given.
 */
package uts.sdk.modules.uaRecordsNotify

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RecordsAlarmTask(
	@JsonNotNull
	var taskId: String,
	@JsonNotNull
	var type: String,
	@JsonNotNull
	var label: String,
	@JsonNotNull
	var title: String,
	@JsonNotNull
	var body: String,
	@JsonNotNull
	var triggerAt: Number,
	@JsonNotNull
	var stopText: String,
	@JsonNotNull
	var snoozeText: String,
	@JsonNotNull
	var snoozeMinutes: Number
) : UTSObject()
