/*
 * Serializable result object carrying a non-null granted flag, false by default.
 */
package uts.sdk.modules.uaRecordsCalendar

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RecordsCalendarPermission(
	@JsonNotNull
	var granted: Boolean = false
) : UTSObject()
