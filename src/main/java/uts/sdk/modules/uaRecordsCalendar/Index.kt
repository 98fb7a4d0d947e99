/*
 * Exposes calendar permission checks and event add, update and remove as promise-returning
 * functions backed by RecordsCalendarNative, with ByJs wrappers that turn each promise into a
 * Deferred. Events are converted with JSON.stringify before they reach the native side. No promise
 * here ever rejects: permission calls resolve with a freshly read state, and native exceptions
 * become an empty id or false.
 */
package uts.sdk.modules.uaRecordsCalendar

import android.app.Activity

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

/**
 * Both permissions are passed as one list to the system permission request.
 */
val CALENDAR_PERMISSIONS: UTSArray<String> = _uA(
	"android.permission.READ_CALENDAR",
	"android.permission.WRITE_CALENDAR",
)

/**
 * Each call builds a new snapshot, so the granted value is never cached.
 */
fun readPermission(): RecordsCalendarPermission = RecordsCalendarPermission(
	granted = RecordsCalendarNative.hasPermission(),
)

val getRecordsCalendarPermission: () -> UTSPromise<RecordsCalendarPermission> = {
	UTSPromise { resolve, reject ->
		resolve(readPermission())
	}
}

val requestRecordsCalendarPermission: () -> UTSPromise<RecordsCalendarPermission> = {
	UTSPromise { resolve, reject ->
		val activity: Activity? = UTSAndroid.getUniActivity()
		// With no current activity no prompt can be shown, so the promise resolves with the
		// current state.
		if (activity == null) {
			resolve(readPermission())
			return@UTSPromise
		}
		// Resolve with the current permission state whether the request succeeds or fails
		UTSAndroid.requestSystemPermission(activity, CALENDAR_PERMISSIONS, { allRight, grantedList ->
			resolve(readPermission())
		}, { doNotAskAgain, grantedList ->
			resolve(readPermission())
		})
	}
}

val addRecordsCalendarEvent: (event: RecordsCalendarEvent) -> UTSPromise<String> = { event ->
	UTSPromise { resolve, reject ->
		var eventId = ""
		// Any exception resolves the promise with an empty id instead of rejecting it.
		try {
			eventId = RecordsCalendarNative.addEvent(JSON.stringify(event))
		}
		catch (e: Throwable) {
			eventId = ""
		}
		resolve(eventId)
	}
}

val updateRecordsCalendarEvent: (eventId: String, event: RecordsCalendarEvent) -> UTSPromise<String> = { eventId, event ->
	UTSPromise { resolve, reject ->
		var updatedEventId = ""
		// As with add, a thrown exception resolves with an empty id; otherwise the promise
		// resolves with whatever id the native call returns.
		try {
			updatedEventId = RecordsCalendarNative.updateEvent(eventId, JSON.stringify(event))
		}
		catch (e: Throwable) {
			updatedEventId = ""
		}
		resolve(updatedEventId)
	}
}

val removeRecordsCalendarEvent: (eventId: String) -> UTSPromise<Boolean> = { eventId ->
	UTSPromise { resolve, reject ->
		var success = false
		// A thrown exception and a native false both resolve as false, so callers cannot tell them
		// apart.
		try {
			success = RecordsCalendarNative.removeEvent(eventId)
		}
		catch (e: Throwable) {
			success = false
		}
		resolve(success)
	}
}

val openRecordsCalendarSettings: () -> Unit = {
	RecordsCalendarNative.openSettings()
}

suspend fun getRecordsCalendarPermissionByJs(): Deferred<RecordsCalendarPermission> {
	return getRecordsCalendarPermission().toDeferred()
}

suspend fun requestRecordsCalendarPermissionByJs(): Deferred<RecordsCalendarPermission> {
	return requestRecordsCalendarPermission().toDeferred()
}

/**
 * Copies the JS object's fields into a typed RecordsCalendarEvent so it can go through the shared
 * add path.
 */
suspend fun addRecordsCalendarEventByJs(event: RecordsCalendarEventJSONObject): Deferred<String> {
	return addRecordsCalendarEvent(RecordsCalendarEvent(
		todoId = event.todoId,
		title = event.title,
		notes = event.notes,
		startAt = event.startAt,
		endAt = event.endAt,
		remindBeforeMinutes = event.remindBeforeMinutes,
	)).toDeferred()
}

suspend fun updateRecordsCalendarEventByJs(eventId: String, event: RecordsCalendarEventJSONObject): Deferred<String> {
	return updateRecordsCalendarEvent(eventId, RecordsCalendarEvent(
		todoId = event.todoId,
		title = event.title,
		notes = event.notes,
		startAt = event.startAt,
		endAt = event.endAt,
		remindBeforeMinutes = event.remindBeforeMinutes,
	)).toDeferred()
}

suspend fun removeRecordsCalendarEventByJs(eventId: String): Deferred<Boolean> {
	return removeRecordsCalendarEvent(eventId).toDeferred()
}

fun openRecordsCalendarSettingsByJs(): Unit {
	openRecordsCalendarSettings()
}
