/*
 * Checks the calendar module against a content provider registered under the calendar authority,
 * with both calendar permissions granted by default. Tests add, update and remove events through
 * the module, then read the Calendars, Events and Reminders tables back directly to see which rows
 * it wrote. Permission is denied within single tests to reach the failure paths.
 */
package uts.sdk.modules.uaRecordsCalendar

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.provider.Settings
import host.calendar.CalendarProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.call
import uts.sdk.modules.startHost
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RecordsCalendarTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = startHost().application
        // setupContentProvider registers the provider for this test, so the contentResolver
        // queries in rows() reach it.
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    }

    private fun event(title: String, startAt: Number, endAt: Number, remind: Number?, notes: String? = "bring bottle") =
        RecordsCalendarEventJSONObject().apply {
            todoId = "todo-7"
            this.title = title
            this.notes = notes
            this.startAt = startAt
            this.endAt = endAt
            remindBeforeMinutes = remind
        }

    private fun rows(uri: android.net.Uri, vararg columns: String): List<List<String?>> {
        // Sorting by _id keeps the row order stable, so expected lists can compare positions; use
        // closes the cursor.
        app.contentResolver.query(uri, columns, null, null, "_id")!!.use { cursor ->
            val rows = ArrayList<List<String?>>()
            while (cursor.moveToNext()) rows.add(columns.indices.map { cursor.getString(it) })
            return rows
        }
    }

    @Test
    fun permissionIsGrantedOnlyWithBothCalendarPermissions() {
        assertTrue(call { getRecordsCalendarPermissionByJs() }.granted)
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR)
        // With WRITE_CALENDAR denied, a request still reports not granted, so granted needs both
        // permissions.
        assertFalse(call { requestRecordsCalendarPermissionByJs() }.granted)
        assertFalse(call { getRecordsCalendarPermissionByJs() }.granted)
    }

    @Test
    fun addPutsTheEventAndReminderIntoANewLocalCalendar() {
        // The returned id is the new event's _id as a string, which the Reminders row then carries
        // as EVENT_ID.
        val id = call { addRecordsCalendarEventByJs(event("Feeding", 1_700_000_000_000, 1_700_000_900_000, 15)) }
        assertEquals(listOf(listOf("ua-records-calendar", CalendarContract.ACCOUNT_TYPE_LOCAL)), rows(Calendars.CONTENT_URI, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE))
        val calendarId = rows(Calendars.CONTENT_URI, Calendars._ID)[0][0]
        assertEquals(
            listOf(listOf(id, calendarId, "Feeding", "bring bottle\ntodoId: todo-7", "1700000000000", "1700000900000", TimeZone.getDefault().id)),
            rows(Events.CONTENT_URI, Events._ID, Events.CALENDAR_ID, Events.TITLE, Events.DESCRIPTION, Events.DTSTART, Events.DTEND, Events.EVENT_TIMEZONE)
        )
        assertEquals(listOf(listOf(id, "15")), rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES))
    }

    @Test
    fun addUsesAnExistingWritableCalendarWithDefaultEndAndNoReminder() {
        val values = ContentValues().apply {
            put(Calendars.ACCOUNT_NAME, "family")
            put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
            put(Calendars.VISIBLE, 1)
        }
        val calendarId = app.contentResolver.insert(Calendars.CONTENT_URI, values)!!.lastPathSegment
        // startAt equals endAt, notes are null and the reminder is 0 minutes.
        call { addRecordsCalendarEventByJs(event("Sleep", 1_000_000, 1_000_000, 0, notes = null)) }
        // The owner-level visible calendar is reused, so no second calendar is created.
        assertEquals(1, rows(Calendars.CONTENT_URI, Calendars._ID).size)
        assertEquals(
            listOf(listOf(calendarId, "todoId: todo-7", "2800000")),
            rows(Events.CONTENT_URI, Events.CALENDAR_ID, Events.DESCRIPTION, Events.DTEND)
        )
        assertTrue(rows(Reminders.CONTENT_URI, Reminders._ID).isEmpty())
    }

    @Test
    fun addWithoutCalendarAccessGivesEmptyId() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR)
        // Without write access the add returns an empty id instead of throwing.
        assertEquals("", call { addRecordsCalendarEventByJs(event("Bath", 1_000_000, 2_000_000, 5)) })
    }

    @Test
    fun updateChangesTheEventAndReplacesItsReminders() {
        val id = call { addRecordsCalendarEventByJs(event("Feeding", 1_000_000, 2_000_000, 15)) }
        assertEquals(id, call { updateRecordsCalendarEventByJs(id, event("Feeding 120ml", 3_000_000, 4_000_000, 5)) })
        assertEquals(listOf(listOf("Feeding 120ml", "3000000", "4000000")), rows(Events.CONTENT_URI, Events.TITLE, Events.DTSTART, Events.DTEND))
        // The old 15-minute reminder is gone, leaving one row with the new minutes.
        assertEquals(listOf(listOf(id, "5")), rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES))
        call { updateRecordsCalendarEventByJs(id, event("Feeding", 3_000_000, 4_000_000, 0)) }
        // A reminder of 0 removes the event's reminders altogether.
        assertTrue(rows(Reminders.CONTENT_URI, Reminders._ID).isEmpty())
        // An unknown numeric id and a non-numeric id both give an empty result.
        assertEquals("", call { updateRecordsCalendarEventByJs("999", event("x", 1, 2, 0)) })
        assertEquals("", call { updateRecordsCalendarEventByJs("abc", event("x", 1, 2, 0)) })
    }

    @Test
    fun removeDeletesTheEventAndItsRemindersOnce() {
        val id = call { addRecordsCalendarEventByJs(event("Feeding", 1_000_000, 2_000_000, 15)) }
        assertTrue(call { removeRecordsCalendarEventByJs(id) })
        assertTrue(rows(Events.CONTENT_URI, Events._ID).isEmpty())
        assertTrue(rows(Reminders.CONTENT_URI, Reminders._ID).isEmpty())
        // A second remove of the same id finds nothing and reports false, as does a non-numeric
        // id.
        assertFalse(call { removeRecordsCalendarEventByJs(id) })
        assertFalse(call { removeRecordsCalendarEventByJs("abc") })
    }

    @Test
    fun settingsOpenTheAppDetailsScreen() {
        openRecordsCalendarSettingsByJs()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The data URI names the app's own package with the package: scheme.
        assertEquals("package:com.fenrinix.application", intent.dataString)
    }
}
