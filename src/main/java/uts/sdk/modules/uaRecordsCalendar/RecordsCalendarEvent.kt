/*
 * A typed calendar event that is converted to JSON before native calls; notes and
 * remindBeforeMinutes are optional, and the other four fields are marked JsonNotNull.
 */
package uts.sdk.modules.uaRecordsCalendar

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RecordsCalendarEvent (
	@JsonNotNull
	var todoId: String,
	@JsonNotNull
	var title: String,
	var notes: String? = null,
	@JsonNotNull
	var startAt: Number,
	@JsonNotNull
	var endAt: Number,
	var remindBeforeMinutes: Number? = null,
) : UTSObject()
