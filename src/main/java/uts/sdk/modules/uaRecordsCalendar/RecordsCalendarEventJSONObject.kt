/*
 * Mirrors RecordsCalendarEvent for JS callers; reading a lateinit field before it is set throws.
 */
package uts.sdk.modules.uaRecordsCalendar

import io.dcloud.uts.UTSJSONObject

open class RecordsCalendarEventJSONObject : UTSJSONObject() {
	lateinit var todoId: String
	lateinit var title: String
	var notes: String? = null
	lateinit var startAt: Number
	lateinit var endAt: Number
	var remindBeforeMinutes: Number? = null
}
