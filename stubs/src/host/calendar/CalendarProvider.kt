/*
 * Stand-in for the system calendar provider (CalendarContract), which the Android host under
 * Robolectric lacks: the calendars, events and reminders tables over SQLite, answering insert,
 * query, update and delete. The host registers it for CalendarContract.AUTHORITY as the system does.
 */
package host.calendar

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class CalendarProvider : ContentProvider() {
	private lateinit var db: SQLiteDatabase

	override fun onCreate(): Boolean {
		// The tables live in an in-memory database, so every row is lost with the provider, unlike
		// the system calendar provider, which keeps them on disk.
		db = SQLiteDatabase.create(null)
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER, sync_events INTEGER)")
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, hasAlarm INTEGER)")
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)")
		return true
	}

	private fun table(uri: Uri): String {
		val name = uri.pathSegments.firstOrNull()
		require(name == "calendars" || name == "events" || name == "reminders") { "Unknown URI $uri" }
		return name!!
	}

	/** A row URI such as .../events/12 narrows the selection to that row. */
	private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>?> {
		val id = uri.pathSegments.getOrNull(1) ?: return Pair(selection, args?.map { it }?.toTypedArray())
		val byId = if (selection.isNullOrEmpty()) "_id = ?" else "($selection) AND _id = ?"
		return Pair(byId, args.orEmpty().toList().plus(id).toTypedArray())
	}

	private fun enforce(permission: String) {
		context!!.enforceCallingOrSelfPermission(permission, "calendar access needs $permission")
	}

	override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
		enforce(Manifest.permission.READ_CALENDAR)
		val (where, whereArgs) = where(uri, selection, args)
		return db.query(table(uri), projection, where, whereArgs, null, null, sortOrder)
	}

	override fun insert(uri: Uri, values: ContentValues?): Uri? {
		enforce(Manifest.permission.WRITE_CALENDAR)
		// Rows go in unchecked here, while the system provider rejects an event that lacks columns
		// such as dtstart or eventTimezone.
		val id = db.insert(table(uri), null, values)
		if (id < 0) return null
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
	}

	override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
		enforce(Manifest.permission.WRITE_CALENDAR)
		val (where, whereArgs) = where(uri, selection, args)
		return db.update(table(uri), values, where, whereArgs)
	}

	override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
		enforce(Manifest.permission.WRITE_CALENDAR)
		val (where, whereArgs) = where(uri, selection, args)
		return db.delete(table(uri), where, whereArgs)
	}

	override fun getType(uri: Uri): String? = null
}
