/*
 * Tests the countdown reminder. Showing a task posts an ongoing notification whose progress runs
 * from startAt to triggerAt, and schedules two alarms: one remindBeforeMinutes ahead of triggerAt
 * and one at triggerAt. Firing the remind alarm posts a reminder notification. Firing the due
 * alarm replaces it with the due text and removes the ongoing one.
 */
package uts.sdk.modules.uaRecordsNotify

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import uts.sdk.modules.call
import uts.sdk.modules.startHost

@RunWith(RobolectricTestRunner::class)
class RecordsNotifyTest {
    private lateinit var app: Application
    private lateinit var notifications: NotificationManager
    private lateinit var alarms: AlarmManager
    private val minute = 60_000L

    @Before
    fun setUp() {
        app = startHost().application
        notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    /**
     * remindBody is also the ongoing notification's text, as the first show test checks.
     */
    private fun show(startAt: Long, triggerAt: Long, remindBeforeMinutes: Int) {
        showRecordsNotifyTaskByJs(RecordsNotifyTaskJSONObject().apply {
            taskId = "t1"
            type = "feeding"
            label = "Feeding"
            title = "Next feeding"
            this.startAt = startAt
            this.triggerAt = triggerAt
            this.remindBeforeMinutes = remindBeforeMinutes
            remindTitle = "Feeding soon"
            remindBody = "In 10 minutes"
            dueTitle = "Feeding time"
            dueBody = "Time to feed"
        })
    }

    /** The scheduled alarms as (action, trigger time). */
    private fun scheduled() = shadowOf(alarms).scheduledAlarms.map {
        // The action is read from each alarm's PendingIntent, and the list is sorted by trigger
        // time, so remind comes before due.
        Pair(shadowOf(it.operation).savedIntent.action, it.triggerAtMs)
    }.sortedBy { it.second }

    /**
     * Returns null when no ongoing notification is posted.
     */
    private fun ongoing(): Notification? = shadowOf(notifications).getNotification(8801)

    @Test
    fun permissionReadsTheNotificationAndExactAlarmSettings() {
        shadowOf(notifications).setNotificationsEnabled(true)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // granted follows the notification setting and exactAlarm follows canScheduleExactAlarms,
        // each independently of the other.
        val state = call { getRecordsNotifyPermissionByJs() }
        assertTrue(state.granted)
        assertFalse(state.exactAlarm)
        shadowOf(notifications).setNotificationsEnabled(false)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val requested = call { requestRecordsNotifyPermissionByJs() }
        assertFalse(requested.granted)
        assertTrue(requested.exactAlarm)
    }

    @Test
    fun showPostsTheOngoingTaskAndSchedulesDueAndRemindAlarms() {
        val now = System.currentTimeMillis()
        // The task started 15 minutes ago with 45 to go: 15 of 60 minutes elapsed gives progress
        // 25 of 100.
        show(now - 15 * minute, now + 45 * minute, 10)
        val notification = ongoing()!!
        assertEquals("Next feeding", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("In 10 minutes", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(25, notification.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        // The chronometer counts down to when, which is triggerAt.
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
        assertEquals(now + 45 * minute, notification.`when`)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The remind alarm sits 10 minutes before triggerAt, at now + 35 minutes, and the due
        // alarm at triggerAt.
        assertEquals(
            listOf(Pair(RecordsNotifyNative.ACTION_REMIND, now + 35 * minute), Pair(RecordsNotifyNative.ACTION_DUE, now + 45 * minute)),
            scheduled()
        )
    }

    @Test
    fun progressIsClampedAndAPastRemindAlarmIsCancelled() {
        val now = System.currentTimeMillis()
        show(now - 15 * minute, now + 45 * minute, 10)
        // startAt lies ahead, so elapsed time is negative and progress clamps to 0. A remind of 60
        // minutes before now + 45 falls at now - 15, which has already passed.
        show(now + 5 * minute, now + 45 * minute, 60)
        assertEquals(0, ongoing()!!.extras.getInt(Notification.EXTRA_PROGRESS))
        // The remind alarm from the first show is cancelled rather than left behind, leaving only
        // due.
        assertEquals(listOf(RecordsNotifyNative.ACTION_DUE), scheduled().map { it.first })
        // Both times in the past put elapsed time beyond the total, so progress clamps to 100.
        show(now - 60 * minute, now - 5 * minute, 0)
        assertEquals(100, ongoing()!!.extras.getInt(Notification.EXTRA_PROGRESS))
    }

    @Test
    fun firedAlarmsPostTheReminderAndTheDueOneEndsTheOngoingTask() {
        val now = System.currentTimeMillis()
        show(now, now + 45 * minute, 10)
        // Sorting by trigger time makes the first alarm the remind one.
        val (remind, due) = shadowOf(alarms).scheduledAlarms.sortedBy { it.triggerAtMs }
        remind.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val reminder = shadowOf(notifications).getNotification(8802)!!
        assertEquals("Feeding soon", reminder.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("In 10 minutes", reminder.extras.getString(Notification.EXTRA_TEXT))
        // The reminder leaves the ongoing notification in place.
        assertTrue(ongoing() != null)
        due.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        // The due notification is posted under the same id as the reminder and replaces it.
        assertEquals("Time to feed", shadowOf(notifications).getNotification(8802)!!.extras.getString(Notification.EXTRA_TEXT))
        assertNull(ongoing())
    }

    @Test
    fun clearRemovesTheOngoingTaskAndBothAlarms() {
        val now = System.currentTimeMillis()
        show(now, now + 45 * minute, 10)
        clearRecordsNotifyTaskByJs()
        assertNull(ongoing())
        assertTrue(scheduled().isEmpty())
    }

    @Test
    fun settingsOpenTheNotificationAndExactAlarmScreens() {
        openRecordsNotifySettingsByJs()
        val notificationSettings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notificationSettings.action)
        // The notification settings screen gets the package as an extra; the exact-alarm screen
        // gets it as a package: data URI.
        assertEquals("com.fenrinix.application", notificationSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        openRecordsNotifyExactAlarmSettingsByJs()
        val exactAlarmSettings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exactAlarmSettings.action)
        assertEquals("package:com.fenrinix.application", exactAlarmSettings.dataString)
    }
}
