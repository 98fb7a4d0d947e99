/*
 * Tests the alarm-style reminder. showRecordsAlarmTaskByJs stores one task in shared preferences
 * and sets an alarm clock. Firing that alarm posts a notification with a full-screen intent and
 * starts RecordsAlarmActivity, which rings, vibrates and offers stop and snooze buttons. A boot
 * receiver re-arms the stored task, and clear removes alarm, task and notification. Tests fire
 * alarms by sending their PendingIntent and move time through the main looper.
 */
package uts.sdk.modules.uaRecordsNotify

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import host.shadows.ShadowFullScreenIntentNotificationManager
import android.Manifest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uts.sdk.modules.call
import uts.sdk.modules.descendants
import uts.sdk.modules.startHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFullScreenIntentNotificationManager::class])
class RecordsAlarmTest {
    private lateinit var app: Application
    private lateinit var notifications: NotificationManager
    private lateinit var alarms: AlarmManager
    private val minute = 60_000L

    @Before
    fun setUp() {
        app = startHost().application
        notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // ShadowMediaPlayer needs media info for a data source before it can be prepared. This
        // registers the default alarm ringtone as 60_000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(60_000, 0))
    }

    private fun show(triggerAt: Long, snoozeMinutes: Number = 10, stopText: String = "Got it") {
        showRecordsAlarmTaskByJs(RecordsAlarmTaskJSONObject().apply {
            taskId = "a1"
            type = "feeding"
            label = "Feeding"
            title = "Feeding time"
            body = "120 ml"
            this.triggerAt = triggerAt
            this.stopText = stopText
            // A blank snooze text still yields a button labelled Snooze, as the texts() check
            // shows.
            snoozeText = ""
            this.snoozeMinutes = snoozeMinutes
        })
    }

    /**
     * null means nothing was ever stored; after clear the key holds an empty string instead.
     */
    private fun storedTask(): String? = app.getSharedPreferences("ua_records_alarm", Context.MODE_PRIVATE).getString("task", null)

    private fun fire(): Intent {
        // single() throws unless exactly one alarm is scheduled, so each show must replace the
        // earlier alarm rather than add one.
        val alarm = shadowOf(alarms).scheduledAlarms.single()
        alarm.operation!!.send()
        // Idling the main looper lets the broadcast from the PendingIntent run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Buttons are TextViews, so their labels appear in this list after the title and body.
     */
    private fun texts(activity: RecordsAlarmActivity) =
        descendants(activity.findViewById<View>(android.R.id.content)!!).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * single() fails if no Button, or more than one, carries the label.
     */
    private fun button(activity: RecordsAlarmActivity, label: String) =
        descendants(activity.window.decorView).single { it is Button && it.text.toString() == label }

    @Test
    fun permissionNamesTheFirstMissingSetting() {
        shadowOf(notifications).setNotificationsEnabled(false)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        var state = call { getRecordsAlarmPermissionByJs() }
        assertTrue(state.supported)
        assertFalse(state.granted)
        // Missing settings are reported in a fixed order: notification, then exactAlarm, then
        // fullScreen.
        assertEquals("notification", state.missing)
        shadowOf(notifications).setNotificationsEnabled(true)
        state = call { requestRecordsAlarmPermissionByJs() }
        assertEquals("exactAlarm", state.missing)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        state = call { getRecordsAlarmPermissionByJs() }
        assertEquals("fullScreen", state.missing)
        shadowOf(app).grantPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT)
        state = call { getRecordsAlarmPermissionByJs() }
        // With all three granted, missing is an empty string.
        assertEquals(Pair(true, ""), Pair(state.granted, state.missing))
    }

    @Test
    fun showStoresTheTaskAndSetsAnAlarmClockOnlyWhenAhead() {
        val now = System.currentTimeMillis()
        // A trigger time that has already passed stores nothing and schedules nothing.
        show(now - minute)
        assertNull(storedTask())
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
        show(now + 30 * minute)
        assertEquals(now + 30 * minute, JSONObject(storedTask()!!).getLong("triggerAt"))
        val alarm = shadowOf(alarms).scheduledAlarms.single()
        // The alarm is set as an alarm clock, so it carries AlarmClockInfo with the task's trigger
        // time.
        assertEquals(now + 30 * minute, alarm.alarmClockInfo!!.triggerTime)
    }

    @Test
    fun firedAlarmNotifiesAndOpensTheRingingAlarmPage() {
        show(System.currentTimeMillis() + 30 * minute)
        val page = fire()
        assertEquals(RecordsAlarmActivity::class.java.name, page.component!!.className)
        val notification = shadowOf(notifications).getNotification(8831)!!
        assertEquals("Feeding time", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.fullScreenIntent != null)

        // setup() runs create, start and resume. By then the page has cancelled the notification
        // and started the player and vibration.
        val activity = Robolectric.buildActivity(RecordsAlarmActivity::class.java, page).setup().get()
        assertEquals(listOf("Feeding time", "120 ml", "Got it", "Snooze"), texts(activity))
        assertNull(shadowOf(notifications).getNotification(8831))
        // player is read by reflection; getDeclaredField throws if it is renamed.
        val player = RecordsAlarmActivity::class.java.getDeclaredField("player").apply { isAccessible = true }
        assertTrue(player.get(activity) != null)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)

        button(activity, "Got it").performClick()
        assertTrue(activity.isFinishing)
        // After the stop button the field is null and vibration has stopped.
        assertNull(player.get(activity))
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun snoozeRearmsTheTaskMinutesAheadOrFiveByDefault() {
        // Each pair is (snoozeMinutes, expected minutes): 10 snoozes for 10 minutes, and 0 falls
        // back to 5.
        for ((minutes, expected) in listOf(Pair(10, 10L), Pair(0, 5L))) {
            show(System.currentTimeMillis() + 30 * minute, snoozeMinutes = minutes, stopText = "")
            val activity = Robolectric.buildActivity(RecordsAlarmActivity::class.java, fire()).setup().get()
            val before = System.currentTimeMillis()
            button(activity, "Snooze").performClick()
            assertTrue(activity.isFinishing)
            val triggerAt = shadowOf(alarms).scheduledAlarms.single().triggerAtMs
            // The one-second margin on each side covers time passing between before and the click.
            // For 10 minutes the trigger must lie 599_000 to 601_000 ms after before.
            assertTrue(triggerAt - before in expected * minute - 1000..expected * minute + 1000)
            // The snoozed time is also written back to the stored task.
            assertEquals(triggerAt, JSONObject(storedTask()!!).getLong("triggerAt"))
        }
    }

    @Test
    fun alarmPageClosesItselfAfterThreeMinutes() {
        show(System.currentTimeMillis() + 30 * minute)
        val activity = Robolectric.buildActivity(RecordsAlarmActivity::class.java, fire()).setup().get()
        // After two minutes the page is still open, and one more minute closes it, so its timeout
        // falls after two minutes and by three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bootRearmsTheStoredAlarmOnlyWhenStillAhead() {
        val now = System.currentTimeMillis()
        show(now + 30 * minute)
        // The alarm is cancelled first, so any alarm seen afterwards was set by the receiver.
        alarms.cancel(shadowOf(alarms).scheduledAlarms.single().operation!!)
        RecordsAlarmBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(now + 30 * minute, shadowOf(alarms).scheduledAlarms.single().triggerAtMs)

        val past = JSONObject(storedTask()!!).put("triggerAt", now - minute).toString()
        // commit() writes synchronously, so the receiver reads the past trigger time.
        app.getSharedPreferences("ua_records_alarm", Context.MODE_PRIVATE).edit().putString("task", past).commit()
        alarms.cancel(shadowOf(alarms).scheduledAlarms.single().operation!!)
        // After a package replacement, the stored past trigger time is not re-armed.
        RecordsAlarmBootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
    }

    @Test
    fun clearCancelsTheAlarmForgetsTheTaskAndRemovesTheNotification() {
        show(System.currentTimeMillis() + 30 * minute)
        // Firing first makes sure there is a notification for clear to remove.
        fire()
        clearRecordsAlarmTaskByJs()
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
        assertEquals("", storedTask())
        assertNull(shadowOf(notifications).getNotification(8831))
    }

    @Test
    fun settingsOpenTheFirstMissingScreen() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        openRecordsAlarmSettingsByJs()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        openRecordsAlarmSettingsByJs()
        // With exact alarms allowed, the full-screen setting is the next one missing.
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT)
        openRecordsAlarmSettingsByJs()
        // Once both are granted, the app notification settings screen opens.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
