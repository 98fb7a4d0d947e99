/*
 * Maps calendar requests onto Android's CalendarContract provider, and each public call catches
 * any Throwable and returns an empty string, false or nothing rather than throwing. Adding an
 * event parses a JSON payload into CalendarEvent and picks the first visible calendar with
 * contributor or higher access. If there is none, it creates a local one. It then inserts the
 * event row and an optional alert reminder, and the row id it returns is the handle that update
 * and remove expect. Updating rewrites the event's fields in place and replaces its reminders,
 * while removing deletes the reminders before the event.
 */
package uts.sdk.modules.uaRecordsCalendar

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.provider.Settings
import android.util.Log
import io.dcloud.uts.UTSAndroid
import java.util.TimeZone
import org.json.JSONObject

object RecordsCalendarNative {
  private const val TAG = "ua-records-calendar"
  private const val ACCOUNT_NAME = "ua-records-calendar"
  private const val DISPLAY_NAME = "小满日记"
  /**
   * toInt keeps the ARGB bit pattern; the opaque alpha byte puts the Long above Int range, and the
   * color column expects an Int.
   */
  private const val CALENDAR_COLOR = 0xFF26405C.toInt()
  /**
   * 30 minutes, 1,800,000 ms, used when endAt is missing or not after startAt.
   */
  private const val DEFAULT_DURATION_MS = 30L * 60L * 1000L

  fun hasPermission(): Boolean {
    return try {
      // Before API 23 calendar permissions are granted at install time, so there is nothing to
      // check at runtime.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
      val context = resolveContext() ?: return false
      // Both read and write must be granted; missing either one yields false.
      context.checkSelfPermission(Manifest.permission.READ_CALENDAR) ==
        PackageManager.PERMISSION_GRANTED &&
        context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) ==
          PackageManager.PERMISSION_GRANTED
    } catch (error: Throwable) {
      Log.e(TAG, "hasPermission failed", error)
      false
    }
  }

  fun addEvent(eventJson: String): String {
    return try {
      val context = resolveContext() ?: return ""
      val event = parseEvent(eventJson)
      // This lookup can create a new local calendar as a side effect.
      val calendarId = targetCalendarId(context)
      if (calendarId <= 0L) {
        Log.e(TAG, "addEvent failed: no writable calendar")
        return ""
      }
      val values = eventValues(calendarId, event)
      val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        ?: return ""
      // parseId reads the trailing numeric segment of the returned URI, which is the event's row
      // id.
      val rowId = ContentUris.parseId(uri)
      // A failed reminder insert is only logged, so the event still exists and its id is still
      // returned.
      insertReminder(context, rowId, event.remindBeforeMinutes)
      rowId.toString()
    } catch (error: Throwable) {
      Log.e(TAG, "addEvent failed", error)
      ""
    }
  }

  fun updateEvent(eventId: String, eventJson: String): String {
    return try {
      val rowId = eventId.toLongOrNull() ?: return ""
      val context = resolveContext() ?: return ""
      val event = parseEvent(eventJson)
      // Passing -1 keeps CALENDAR_ID out of the values, so the update leaves the event in its
      // current calendar.
      val values = eventValues(-1L, event)
      values.remove(CalendarContract.Events.CALENDAR_ID)
      val rows = context.contentResolver.update(
        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, rowId),
        values,
        null,
        null
      )
      // Zero rows means no event has this id, and its reminders are left untouched.
      if (rows <= 0) return ""
      // Existing reminders are cleared first so they do not pile up across updates; with
      // remindBeforeMinutes 0 none is re-added.
      context.contentResolver.delete(
        CalendarContract.Reminders.CONTENT_URI,
        "${CalendarContract.Reminders.EVENT_ID} = ?",
        arrayOf(rowId.toString())
      )
      insertReminder(context, rowId, event.remindBeforeMinutes)
      // Echoes the caller's original id string on success.
      eventId
    } catch (error: Throwable) {
      Log.e(TAG, "updateEvent failed", error)
      ""
    }
  }

  fun removeEvent(eventId: String): Boolean {
    return try {
      val rowId = eventId.toLongOrNull() ?: return false
      val context = resolveContext() ?: return false
      // Reminders for the event are deleted before the event row itself.
      context.contentResolver.delete(
        CalendarContract.Reminders.CONTENT_URI,
        "${CalendarContract.Reminders.EVENT_ID} = ?",
        arrayOf(rowId.toString())
      )
      val rows = context.contentResolver.delete(
        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, rowId),
        null,
        null
      )
      // Reports only whether the event row was deleted; the reminder delete count is ignored.
      rows > 0
    } catch (error: Throwable) {
      Log.e(TAG, "removeEvent failed", error)
      false
    }
  }

  fun openSettings() {
    try {
      val context = resolveContext() ?: return
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
      intent.data = Uri.parse("package:${context.packageName}")
      // Required because the activity is started from an application context, not from an
      // Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    } catch (error: Throwable) {
      Log.e(TAG, "openSettings failed", error)
    }
  }

  private fun resolveContext(): Context? {
    // Uses the app context if available, otherwise the current activity's application context; if
    // both are null, every public call returns its failure value.
    return UTSAndroid.getAppContext() ?: UTSAndroid.getUniActivity()?.applicationContext
  }

  private fun targetCalendarId(context: Context): Long {
    return queryWritableCalendar(context) ?: createLocalCalendar(context)
  }

  private fun queryWritableCalendar(context: Context): Long? {
    return try {
      val projection = arrayOf(CalendarContract.Calendars._ID)
      val selection = "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ? AND " +
        "${CalendarContract.Calendars.VISIBLE} = ?"
      // The contributor access level is the lowest that can write events. Only visible calendars
      // are considered.
      val args = arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString(), "1")
      val cursor: Cursor = context.contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        projection,
        selection,
        args,
        null
      ) ?: return null
      cursor.use {
        // The first row wins; the sort order is null, so the provider's default order decides
        // which row that is.
        if (it.moveToFirst()) it.getLong(0) else null
      }
    } catch (error: Throwable) {
      Log.e(TAG, "queryWritableCalendar failed", error)
      null
    }
  }

  private fun createLocalCalendar(context: Context): Long {
    return try {
      val values = ContentValues()
      values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
      values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
      values.put(CalendarContract.Calendars.NAME, DISPLAY_NAME)
      values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, DISPLAY_NAME)
      values.put(CalendarContract.Calendars.CALENDAR_COLOR, CALENDAR_COLOR)
      values.put(
        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        CalendarContract.Calendars.CAL_ACCESS_OWNER
      )
      values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME)
      values.put(CalendarContract.Calendars.VISIBLE, 1)
      values.put(CalendarContract.Calendars.SYNC_EVENTS, 1)

      // Inserting into Calendars is only allowed for sync adapters, so the URI marks the caller as
      // one and names the local account it acts for.
      val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        .build()
      // -1 signals failure, which addEvent rejects with its calendarId <= 0 check.
      val inserted = context.contentResolver.insert(uri, values) ?: return -1L
      ContentUris.parseId(inserted)
    } catch (error: Throwable) {
      Log.e(TAG, "createLocalCalendar failed", error)
      -1L
    }
  }

  private fun eventValues(calendarId: Long, event: CalendarEvent): ContentValues {
    val description = buildDescription(event.notes, event.todoId)
    val values = ContentValues()
    // Ids of zero or below leave the column unset; updateEvent relies on this.
    if (calendarId > 0L) {
      values.put(CalendarContract.Events.CALENDAR_ID, calendarId)
    }
    values.put(CalendarContract.Events.TITLE, event.title)
    values.put(CalendarContract.Events.DESCRIPTION, description)
    values.put(CalendarContract.Events.DTSTART, event.startAt)
    values.put(CalendarContract.Events.DTEND, event.endAt)
    // Times are epoch milliseconds, and the zone is the device's current default.
    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
    values.put(CalendarContract.Events.HAS_ALARM, 1)
    return values
  }

  private fun insertReminder(context: Context, eventId: Long, minutes: Int) {
    // Zero or negative minutes means no reminder row is written.
    if (minutes <= 0) return
    try {
      val values = ContentValues()
      values.put(CalendarContract.Reminders.EVENT_ID, eventId)
      values.put(CalendarContract.Reminders.MINUTES, minutes)
      values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
      context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, values)
    } catch (error: Throwable) {
      Log.e(TAG, "insertReminder failed", error)
    }
  }

  private fun buildDescription(notes: String, todoId: String): String {
    if (todoId.isEmpty()) return notes
    if (notes.isEmpty()) return "todoId: $todoId"
    return "$notes\ntodoId: $todoId"
  }

  private fun parseEvent(eventJson: String): CalendarEvent {
    // Empty or malformed JSON becomes an empty object, so every field takes its default, and the
    // result is an event from 0 to 1,800,000 ms.
    val root = try {
      if (eventJson.isEmpty()) JSONObject() else JSONObject(eventJson)
    } catch (error: Throwable) {
      Log.e(TAG, "parseEvent failed", error)
      JSONObject()
    }
    val startAt = root.optLong("startAt", 0L)
    val rawEndAt = root.optLong("endAt", 0L)
    // Example: startAt 1000 and endAt 500 give endAt 1000 + 1,800,000 = 1,801,000.
    val endAt = if (rawEndAt > startAt) rawEndAt else startAt + DEFAULT_DURATION_MS

    // A JSON null for notes would come back from optString as the text "null", so the isNull check
    // maps it to an empty string instead.
    return CalendarEvent(
      todoId = root.optString("todoId", ""),
      title = root.optString("title", ""),
      notes = if (root.isNull("notes")) "" else root.optString("notes", ""),
      startAt = startAt,
      endAt = endAt,
      remindBeforeMinutes = root.optInt("remindBeforeMinutes", 0)
    )
  }

  /**
   * Holds the parsed payload after defaults are applied, so endAt is always greater than startAt.
   */
  private data class CalendarEvent(
    val todoId: String,
    val title: String,
    val notes: String,
    val startAt: Long,
    val endAt: Long,
    val remindBeforeMinutes: Int
  )
}
