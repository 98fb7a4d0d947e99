/*
 * Permission status record: supported and granted default to false, while missing must always be
 * given.
 */
package uts.sdk.modules.uaRecordsNotify

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RecordsAlarmPermission(
	@JsonNotNull
	var supported: Boolean = false,
	@JsonNotNull
	var granted: Boolean = false,
	@JsonNotNull
	var missing: String
) : UTSObject()
