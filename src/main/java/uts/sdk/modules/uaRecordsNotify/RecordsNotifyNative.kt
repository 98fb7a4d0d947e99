/*
 * Shows a persistent countdown notification for the next task and schedules alarms that wake
 * RecordsNotifyReceiver at the due time and, optionally, some minutes earlier. showNextTask parses
 * a JSON string and makes sure the channels exist. It then posts the ongoing notification under a
 * fixed id, schedules the due alarm, and either schedules or cancels the remind alarm.
 * clearNextTask undoes all three. Each alarm is identified by its request code and action, so a
 * new call replaces the earlier alarm instead of adding another. Public methods wrap their
 * platform calls in catches on Throwable and log failures rather than throwing.
 */
package uts.sdk.modules.uaRecordsNotify

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import io.dcloud.uts.UTSAndroid
import org.json.JSONObject

/**
 * uaRecordsNotify 原生通知实现（Android）
 *
 * 负责状态栏常驻「下一任务」通知、提前提醒通知与精确闹钟调度。
 */

object RecordsNotifyNative {
    // 常驻进度通知（下一任务）
    const val CHANNEL_ONGOING = "ua_records_next_task"
    // 提前提醒 / 到点提醒（普通通知）
    const val CHANNEL_REMINDER = "ua_records_task_reminder"

    /**
     * Fixed notification ids: posting again under the same id replaces the previous notification
     * of that kind instead of stacking a new one.
     */
    private const val NOTIFY_ONGOING = 8801
    private const val NOTIFY_REMINDER = 8802

    /**
     * The receiver uses the action to tell the due alarm from the remind alarm, and the extras
     * carry the text that postReminder displays.
     */
    const val ACTION_DUE = "uts.sdk.modules.uaRecordsNotify.ACTION_DUE"
    const val ACTION_REMIND = "uts.sdk.modules.uaRecordsNotify.ACTION_REMIND"
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"

    /**
     * Request codes, together with the action, identify each alarm PendingIntent, so cancelAlarm
     * can rebuild a matching one. REQUEST_DUE is also reused for the activity intent in
     * launchPendingIntent. It does not clash there, because activity and broadcast PendingIntents
     * are kept separate.
     */
    private const val REQUEST_DUE = 8801
    private const val REQUEST_REMIND = 8802

    private const val TAG = "ua-records-notify"

    /**
     * Prefers the application context and falls back to the current activity's application
     * context. Returns null when neither is available, and callers then return early.
     */
    private fun resolveContext(): Context? {
        return UTSAndroid.getAppContext() ?: UTSAndroid.getUniActivity()?.applicationContext
    }

    /**
     * Returns false when there is no context, no manager, or an error.
     * NotificationManager.areNotificationsEnabled needs API 24, so earlier versions report true.
     */
    fun areNotificationsEnabled(): Boolean {
        val ctx = resolveContext() ?: return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return true
        try {
            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            return manager?.areNotificationsEnabled() ?: false
        } catch (e: Throwable) {
            Log.e(TAG, "areNotificationsEnabled failed", e)
            return false
        }
    }

    /**
     * Defaults the opposite way to areNotificationsEnabled: it reports true when the context or
     * manager is missing, when the call fails, and before API 31, where no exact-alarm grant
     * exists. scheduleExact relies on this to choose between exact and inexact scheduling.
     */
    fun canScheduleExactAlarms(): Boolean {
        val ctx = resolveContext() ?: return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        try {
            val alarm = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            return alarm?.canScheduleExactAlarms() ?: true
        } catch (e: Throwable) {
            Log.e(TAG, "canScheduleExactAlarms failed", e)
            return true
        }
    }

    /**
     * Expects a JSON object string. Missing keys fall back to empty strings, to the current time
     * for startAt and triggerAt, or to 0 minutes of lead time. Malformed JSON is only logged.
     */
    fun showNextTask(taskJson: String) {
        val ctx = resolveContext() ?: run {
            Log.w(TAG, "showNextTask skipped: context unavailable")
            return
        }
        try {
            val obj = JSONObject(taskJson)
            val taskId = obj.optString("taskId", "")
            val type = obj.optString("type", "")
            val label = obj.optString("label", "")
            val title = obj.optString("title", "")
            val now = System.currentTimeMillis()
            val startAt = obj.optLong("startAt", now)
            val triggerAt = obj.optLong("triggerAt", now)
            val remindBeforeMinutes = obj.optInt("remindBeforeMinutes", 0)
            val remindTitle = obj.optString("remindTitle", "")
            val remindBody = obj.optString("remindBody", "")
            val dueTitle = obj.optString("dueTitle", "")
            val dueBody = obj.optString("dueBody", "")

            Log.d(TAG, "showNextTask taskId=$taskId type=$type label=$label triggerAt=$triggerAt")

            ensureChannels(ctx)

            // Progress is the elapsed share of startAt..triggerAt as a percentage. For example,
            // startAt=0, triggerAt=600000 and now=150000 give 150000*100/600000 = 25. Multiplying
            // before dividing keeps integer precision. Times before the start clamp to 0 and times
            // past the trigger clamp to 100, and an empty or negative span gives 0.
            val span = triggerAt - startAt
            val progress = if (span > 0) {
                (((now - startAt) * 100) / span).toInt().coerceIn(0, 100)
            } else 0

            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: run {
                Log.w(TAG, "showNextTask skipped: notification manager unavailable")
                return
            }
            // The ongoing notification uses remindBody as its text, and there is no separate body
            // key for it.
            val builder = buildNotificationBuilder(ctx, CHANNEL_ONGOING)
            builder.setSmallIcon(ctx.applicationInfo.icon)
            builder.setContentTitle(title)
            builder.setContentText(remindBody)
            // setWhen, combined with a counting-down chronometer, shows a live timer running to
            // triggerAt. Below API 24 the countdown flag is unavailable, so the chronometer counts
            // up from that time instead.
            builder.setWhen(triggerAt)
            builder.setUsesChronometer(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setChronometerCountDown(true)
            }
            builder.setProgress(100, progress, false)
            // Ongoing and not auto-cancelled, so only clearNextTask, cancelOngoing or the due
            // alarm removes it. Only-alert-once keeps repeat calls, for example progress
            // refreshes, silent.
            builder.setOngoing(true)
            builder.setOnlyAlertOnce(true)
            builder.setAutoCancel(false)
            builder.setContentIntent(launchPendingIntent(ctx))
            manager.notify(NOTIFY_ONGOING, builder.build())

            // Without an AlarmManager the notification stays posted, but no alarms are scheduled,
            // and any alarms from an earlier call stay in place.
            val alarm = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: run {
                Log.w(TAG, "showNextTask: alarm manager unavailable")
                return
            }

            // The due alarm is scheduled even when triggerAt is already in the past. AlarmManager
            // fires such alarms right away.
            scheduleAlarm(ctx, alarm, REQUEST_DUE, triggerAt, ACTION_DUE, dueTitle, dueBody)
            // The Long multiplier keeps minutes-to-milliseconds from overflowing Int. For example,
            // triggerAt=T with 10 minutes gives T-600000.
            val remindAt = triggerAt - remindBeforeMinutes * 60_000L
            // The reminder is scheduled only when there is a positive lead time and the reminder
            // time is still ahead. Otherwise any remind alarm left from an earlier task is
            // cancelled, so it cannot fire with stale text.
            if (remindBeforeMinutes > 0 && remindAt > now) {
                scheduleAlarm(ctx, alarm, REQUEST_REMIND, remindAt, ACTION_REMIND, remindTitle, remindBody)
            } else {
                cancelAlarm(ctx, alarm, REQUEST_REMIND, ACTION_REMIND)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "showNextTask failed", e)
        }
    }

    /**
     * Removes the ongoing notification, then both alarms. If AlarmManager is unavailable, only the
     * notification is cancelled.
     */
    fun clearNextTask() {
        val ctx = resolveContext() ?: return
        try {
            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.cancel(NOTIFY_ONGOING)
            val alarm = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            cancelAlarm(ctx, alarm, REQUEST_DUE, ACTION_DUE)
            cancelAlarm(ctx, alarm, REQUEST_REMIND, ACTION_REMIND)
        } catch (e: Throwable) {
            Log.e(TAG, "clearNextTask failed", e)
        }
    }

    /**
     * Takes the caller's context, as the receiver does, instead of resolving one itself.
     */
    fun cancelOngoing(context: Context) {
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.cancel(NOTIFY_ONGOING)
        } catch (e: Throwable) {
            Log.e(TAG, "cancelOngoing failed", e)
        }
    }

    /**
     * Opens the app's notification settings page, and falls back to the app details page if that
     * intent fails. FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a non-activity
     * context.
     */
    fun openNotificationSettings() {
        val ctx = resolveContext() ?: return
        try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "openNotificationSettings failed", e)
            try {
                val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                fallback.data = Uri.parse("package:${ctx.packageName}")
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(fallback)
            } catch (e2: Throwable) {
                Log.e(TAG, "openNotificationSettings fallback failed", e2)
            }
        }
    }

    /**
     * The exact-alarm request screen exists only from API 31. Earlier versions, and failures to
     * open it, go to the notification settings instead.
     */
    fun openExactAlarmSettings() {
        val ctx = resolveContext() ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            openNotificationSettings()
            return
        }
        try {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            intent.data = Uri.parse("package:${ctx.packageName}")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "openExactAlarmSettings failed", e)
            openNotificationSettings()
        }
    }

    /**
     * Every reminder uses the same id, so a later reminder replaces an earlier one still showing.
     * BigTextStyle shows the full body when expanded, and the notification plays the default sound
     * and disappears when tapped.
     */
    fun postReminder(context: Context, title: String, body: String) {
        try {
            ensureChannels(context)
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: run {
                Log.w(TAG, "postReminder skipped: notification manager unavailable")
                return
            }
            val builder = buildNotificationBuilder(context, CHANNEL_REMINDER)
            builder.setSmallIcon(context.applicationInfo.icon)
            builder.setContentTitle(title)
            builder.setContentText(body)
            builder.setStyle(Notification.BigTextStyle().bigText(body))
            builder.setDefaults(Notification.DEFAULT_SOUND)
            builder.setAutoCancel(true)
            builder.setContentIntent(launchPendingIntent(context))
            manager.notify(NOTIFY_REMINDER, builder.build())
        } catch (e: Throwable) {
            Log.e(TAG, "postReminder failed", e)
        }
    }

    /**
     * Channel-aware construction is available only from API 26. Older versions use the deprecated
     * constructor, which has no channel.
     */
    private fun buildNotificationBuilder(context: Context, channelId: String): Notification.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Notification.Builder(context, channelId)
        }
        @Suppress("DEPRECATION")
        return Notification.Builder(context)
    }

    /**
     * Creates only the channels that are missing, so an existing channel and the user's settings
     * for it stay untouched. The ongoing channel is low importance, with no sound, and the
     * reminder channel is high importance.
     */
    private fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            if (manager.getNotificationChannel(CHANNEL_ONGOING) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ONGOING,
                        "下一次任务提醒",
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
            if (manager.getNotificationChannel(CHANNEL_REMINDER) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_REMINDER,
                        "任务提醒",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
        } catch (e: Throwable) {
            Log.e(TAG, "ensureChannels failed", e)
        }
    }

    /**
     * Opens the app's launcher activity, or an empty Intent if none is found. FLAG_IMMUTABLE is
     * added where it exists, from API 23.
     */
    private fun launchPendingIntent(context: Context): PendingIntent {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            context,
            REQUEST_DUE,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        )
    }

    /**
     * Builds a broadcast to RecordsNotifyReceiver. Extras are not part of PendingIntent matching,
     * so FLAG_UPDATE_CURRENT rewrites the title and body on an existing PendingIntent with the
     * same code and action, and rescheduling replaces the earlier alarm.
     */
    private fun scheduleAlarm(
        context: Context,
        manager: AlarmManager,
        requestCode: Int,
        triggerAt: Long,
        action: String,
        title: String,
        body: String
    ) {
        try {
            val intent = Intent(context, RecordsNotifyReceiver::class.java)
            intent.action = action
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_BODY, body)
            val pending = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
            ) ?: return
            scheduleExact(manager, triggerAt, pending)
        } catch (e: Throwable) {
            Log.e(TAG, "scheduleAlarm failed action=$action", e)
        }
    }

    /**
     * From API 31, exact scheduling is used only when it is granted; otherwise an inexact,
     * idle-allowed alarm is set, which may fire late. API 23–30 always use exact idle-allowed
     * alarms, and older versions use setExact. If any of these throws, the code tries a plain
     * inexact set as a last resort.
     */
    private fun scheduleExact(alarm: AlarmManager, triggerAt: Long, pending: PendingIntent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // canScheduleExactAlarms resolves its own context and AlarmManager rather than
                // using the alarm passed in here.
                if (canScheduleExactAlarms()) {
                    alarm.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        pending
                    )
                } else {
                    alarm.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        pending
                    )
                }
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarm.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pending
                )
                return
            }
            @Suppress("DEPRECATION")
            alarm.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pending)
        } catch (e: Throwable) {
            Log.e(TAG, "scheduleExact failed, fallback to inexact", e)
            try {
                @Suppress("DEPRECATION")
                alarm.set(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } catch (e2: Throwable) {
                Log.e(TAG, "scheduleExact fallback failed", e2)
            }
        }
    }

    /**
     * Rebuilds a PendingIntent with the same receiver, action and request code, which is enough to
     * match the scheduled alarm without its extras. If no such alarm exists, cancelling is
     * harmless.
     */
    private fun cancelAlarm(context: Context, manager: AlarmManager, requestCode: Int, action: String) {
        try {
            val intent = Intent(context, RecordsNotifyReceiver::class.java)
            intent.action = action
            val pending = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
            )
            if (pending != null) manager.cancel(pending)
        } catch (e: Throwable) {
            Log.e(TAG, "cancelAlarm failed action=$action", e)
        }
    }
}
