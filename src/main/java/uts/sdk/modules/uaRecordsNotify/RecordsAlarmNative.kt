/*
 * Schedules at most one work-record alarm at a time. The task JSON is kept in private
 * SharedPreferences under one key and registered with AlarmManager. showAlarm and snoozeAlarm save
 * the task and then call applyAlarm. rescheduleFromStorage registers the saved task again if its
 * time is still ahead. clearAlarm cancels the alarm, blanks the stored task and removes the
 * notification. When the alarm fires, a broadcast carries the task JSON to RecordsAlarmReceiver,
 * and postAlarmNotification posts a full-screen notification that opens RecordsAlarmActivity.
 * Fixed request codes with FLAG_UPDATE_CURRENT make each new schedule replace the previous one
 * rather than add a second.
 */
package uts.sdk.modules.uaRecordsNotify

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import io.dcloud.uts.UTSAndroid

import org.json.JSONObject

/**
 * 工作记录闹钟底层能力。
 * 阻塞式全屏提醒由 RecordsAlarmReceiver / RecordsAlarmActivity 承接。
 */
object RecordsAlarmNative {
	/**
	 * Channel id created by ensureChannels; on O and above the alarm notification is posted to
	 * this channel.
	 */
	const val CHANNEL_ALARM = "ua_records_alarm"
	/**
	 * Fixed notification id, so a new alarm notification replaces the old one and
	 * cancelAlarmNotification can find it.
	 */
	const val NOTIFY_ALARM = 8831
	/**
	 * Shared by the broadcast intent and the activity intent.
	 */
	const val ACTION_ALARM = "uts.sdk.modules.uaRecordsNotify.ACTION_ALARM"
	/**
	 * Intent extra key that carries the raw task JSON string.
	 */
	const val EXTRA_TASK = "uts.sdk.modules.uaRecordsNotify.EXTRA_TASK"

	private const val TAG = "ua-records-alarm"
	private const val PREFS_NAME = "ua_records_alarm"
	/**
	 * Single storage slot for the task; clearAlarm writes an empty string here, which readTask
	 * treats as no task.
	 */
	private const val KEY_TASK = "task"
	/**
	 * Intent matching ignores extras, so this fixed code lets clearAlarm cancel the scheduled
	 * broadcast without knowing its task JSON.
	 */
	private const val REQUEST_BROADCAST = 8831
	private const val REQUEST_ACTIVITY = 8832
	private const val MINUTE_MILLIS = 60_000L

	fun isSupported(): Boolean {
		return true
	}

	/**
	 * True only when all three checks pass, and false when no context is available; a check that
	 * does not exist on the running API level counts as passed.
	 */
	fun getPermission(): Boolean {
		val ctx = resolveContext() ?: return false
		try {
			return notificationsEnabled(ctx)
				&& exactAlarmsAvailable(ctx)
				&& fullScreenIntentAvailable(ctx)
		} catch(e: Throwable) {
			Log.e(TAG, "getPermission failed", e)
			return false
		}
	}

	/**
	 * Requires triggerAt, in epoch milliseconds, to be more than one second ahead: with
	 * now=10_000, a triggerAt of 10_500 is skipped and 11_001 is scheduled. Malformed JSON is
	 * caught and logged, and nothing is stored.
	 */
	fun showAlarm(taskJson: String?) {
		val ctx = resolveContext()
		if (ctx == null) {
			Log.w(TAG, "showAlarm skipped: context unavailable")
			return
		}
		if (taskJson.isNullOrEmpty()) {
			Log.w(TAG, "showAlarm skipped: empty task")
			return
		}
		try {
			val json = JSONObject(taskJson)
			// Read as a double and truncated; a missing or non-numeric value gives 0 and is
			// rejected below.
			val triggerAt = json.optDouble("triggerAt", 0.0).toLong()
			val now = System.currentTimeMillis()
			if (triggerAt <= 0L || triggerAt <= now + 1000L) {
				Log.w(TAG, "showAlarm skipped: invalid triggerAt=${triggerAt}")
				return
			}
			// Stored before scheduling, so the task stays in storage even if applyAlarm fails to
			// register it.
			saveTask(ctx, taskJson)
			applyAlarm(ctx, taskJson, triggerAt)
		} catch(e: Throwable) {
			Log.e(TAG, "showAlarm failed", e)
		}
	}

	/**
	 * Cancels with a PendingIntent built without extras, which still matches the one scheduled
	 * with the task.
	 */
	fun clearAlarm() {
		val ctx = resolveContext() ?: return
		try {
			val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
			if (am != null) {
				am.cancel(alarmBroadcastPending(ctx, null))
			}
			prefs(ctx).edit().putString(KEY_TASK, "").apply()
			cancelAlarmNotification(ctx)
		} catch(e: Throwable) {
			Log.e(TAG, "clearAlarm failed", e)
		}
	}

	/**
	 * Opens the first settings page that applies, in this order: exact alarms (S and above, only
	 * if denied), full-screen intents (API 34 and above, only if denied), notification settings
	 * (any O and above device, even when notifications are enabled), then app details.
	 */
	fun openSettings() {
		val ctx = resolveContext() ?: return
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !exactAlarmsAvailable(ctx)) {
				val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
				intent.data = Uri.parse("package:" + ctx.packageName)
				launchSettings(ctx, intent)
				return
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !fullScreenIntentAvailable(ctx)) {
				val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
				intent.data = Uri.parse("package:" + ctx.packageName)
				launchSettings(ctx, intent)
				return
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
				launchSettings(ctx, intent)
				return
			}
			val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
			intent.data = Uri.parse("package:" + ctx.packageName)
			launchSettings(ctx, intent)
		} catch(e: Throwable) {
			Log.e(TAG, "openSettings failed", e)
		}
	}

	/**
	 * Snooze length is the argument if positive, otherwise the task's snoozeMinutes, otherwise 5.
	 * For example, an argument of 0 and a task value of 10 give now + 600_000 ms, and 1.5 minutes
	 * gives 90_000 ms.
	 */
	fun snoozeAlarm(taskJson: String?, snoozeMinutes: Double) {
		val ctx = resolveContext() ?: return
		if (taskJson.isNullOrEmpty()) {
			return
		}
		try {
			val json = JSONObject(taskJson)
			var minutes = snoozeMinutes
			if (minutes <= 0.0) {
				minutes = json.optDouble("snoozeMinutes", 5.0)
			}
			if (minutes <= 0.0) {
				minutes = 5.0
			}
			val triggerAt = System.currentTimeMillis() + (minutes * MINUTE_MILLIS).toLong()
			// Writing the new time back into the JSON lets rescheduleFromStorage later see the
			// snoozed time, not the original one.
			json.put("triggerAt", triggerAt)
			val nextTaskJson = json.toString()
			saveTask(ctx, nextTaskJson)
			applyAlarm(ctx, nextTaskJson, triggerAt)
		} catch(e: Throwable) {
			Log.e(TAG, "snoozeAlarm failed", e)
		}
	}

	/**
	 * Does nothing when no task is stored or its time has passed; a task whose time has passed
	 * stays in storage.
	 */
	fun rescheduleFromStorage() {
		val ctx = resolveContext() ?: return
		try {
			val taskJson = readTask(ctx) ?: return
			val triggerAt = JSONObject(taskJson).optDouble("triggerAt", 0.0).toLong()
			if (triggerAt > System.currentTimeMillis()) {
				applyAlarm(ctx, taskJson, triggerAt)
			}
		} catch(e: Throwable) {
			Log.e(TAG, "rescheduleFromStorage failed", e)
		}
	}

	/**
	 * A null task posts a notification with empty title and body and an empty-string extra.
	 * Invalid JSON throws inside the try, so nothing is posted.
	 */
	fun postAlarmNotification(context: Context, taskJson: String?) {
		try {
			val json = if (taskJson == null) null else JSONObject(taskJson)
			val title = json?.optString("title", "") ?: ""
			val body = json?.optString("body", "") ?: ""
			ensureChannels(context)
			val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
				?: return
			val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification.Builder(context, CHANNEL_ALARM)
			} else {
				Notification.Builder(context)
			}
			// Falls back to a system icon when the app declares none (icon id 0).
			var icon = context.applicationInfo.icon
			if (icon == 0) {
				icon = android.R.drawable.ic_dialog_info
			}
			builder.setSmallIcon(icon)
			builder.setContentTitle(title)
			builder.setContentText(body)
			builder.setCategory(Notification.CATEGORY_ALARM)
			builder.setPriority(Notification.PRIORITY_HIGH)
			builder.setAutoCancel(true)
			builder.setVisibility(Notification.VISIBILITY_PUBLIC)
			// The notification is silent, and setDefaults(0) turns off default sound, vibration
			// and lights.
			builder.setSound(null)
			builder.setDefaults(0)
			// The same PendingIntent serves as both the full-screen target and the tap target.
			val pending = alarmActivityPending(context, taskJson ?: "")
			builder.setFullScreenIntent(pending, true)
			builder.setContentIntent(pending)
			manager.notify(NOTIFY_ALARM, builder.build())
		} catch(e: Throwable) {
			Log.e(TAG, "postAlarmNotification failed", e)
		}
	}

	fun cancelAlarmNotification(context: Context) {
		try {
			(context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(NOTIFY_ALARM)
		} catch(e: Throwable) {
			Log.e(TAG, "cancelAlarmNotification failed", e)
		}
	}

	/**
	 * Creates the channel only if it is absent; Android keeps a channel's sound and importance
	 * once it exists, so edits here do not reach channels that already exist.
	 */
	fun ensureChannels(context: Context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return
		}
		try {
			val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
			if (manager.getNotificationChannel(CHANNEL_ALARM) == null) {
				val channel = NotificationChannel(
					CHANNEL_ALARM,
					"系统闹钟",
					NotificationManager.IMPORTANCE_HIGH
				)
				channel.setSound(null, null)
				channel.enableVibration(false)
				channel.setShowBadge(false)
				manager.createNotificationChannel(channel)
			}
		} catch(e: Throwable) {
			Log.e(TAG, "ensureChannels failed", e)
		}
	}

	/**
	 * Treated as enabled below N; a missing manager or an exception counts as disabled.
	 */
	private fun notificationsEnabled(context: Context): Boolean {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return true
		}
		try {
			val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
			return manager?.areNotificationsEnabled() == true
		} catch(e: Throwable) {
			Log.e(TAG, "notificationsEnabled failed", e)
			return false
		}
	}

	/**
	 * Unlike notificationsEnabled, a missing manager or an exception counts as available.
	 */
	private fun exactAlarmsAvailable(context: Context): Boolean {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			return true
		}
		try {
			val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
			return manager == null || manager.canScheduleExactAlarms()
		} catch(e: Throwable) {
			Log.e(TAG, "exactAlarmsAvailable failed", e)
			return true
		}
	}

	private fun fullScreenIntentAvailable(context: Context): Boolean {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			return true
		}
		try {
			val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
				?: return true
			// Looked up by reflection; if the lookup fails or the result is not a Boolean, the
			// check counts as passed.
			val method = NotificationManager::class.java.getMethod("canUseFullScreenIntent")
			val result = method.invoke(manager)
			if (result is Boolean) {
				return result != false
			}
			return true
		} catch(e: Throwable) {
			Log.e(TAG, "fullScreenIntentAvailable failed", e)
			return true
		}
	}

	private fun prefs(context: Context): SharedPreferences {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
	}

	private fun saveTask(context: Context, json: String?) {
		try {
			prefs(context).edit().putString(KEY_TASK, json).apply()
		} catch(e: Throwable) {
			Log.e(TAG, "saveTask failed", e)
		}
	}

	private fun readTask(context: Context): String? {
		try {
			val value = prefs(context).getString(KEY_TASK, null)
			// An empty string is treated the same as a missing value.
			return if (value.isNullOrEmpty()) null else value
		} catch(e: Throwable) {
			Log.e(TAG, "readTask failed", e)
			return null
		}
	}

	private fun pendingFlags(): Int {
		var flags = PendingIntent.FLAG_UPDATE_CURRENT
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Immutable on M and above, so holders of the PendingIntent cannot change its extras.
			flags = flags or PendingIntent.FLAG_IMMUTABLE
		}
		return flags
	}

	/**
	 * Passing a null task leaves out the extra; clearAlarm uses this form only to cancel.
	 */
	private fun alarmBroadcastPending(context: Context, taskJson: String?): PendingIntent {
		val intent = Intent(context, RecordsAlarmReceiver::class.java)
		intent.action = ACTION_ALARM
		if (taskJson != null) {
			intent.putExtra(EXTRA_TASK, taskJson)
		}
		return PendingIntent.getBroadcast(context, REQUEST_BROADCAST, intent, pendingFlags())
	}

	private fun alarmActivityPending(context: Context, taskJson: String?): PendingIntent {
		val intent = Intent(context, RecordsAlarmActivity::class.java)
		intent.action = ACTION_ALARM
		intent.putExtra(EXTRA_TASK, taskJson)
		intent.addFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK
				or Intent.FLAG_ACTIVITY_CLEAR_TOP
				or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
		)
		return PendingIntent.getActivity(context, REQUEST_ACTIVITY, intent, pendingFlags())
	}

	/**
	 * Cancels any earlier registration, then sets an alarm clock whose show intent opens
	 * RecordsAlarmActivity. Only a SecurityException leads to the fallback; any other error is
	 * just logged.
	 */
	private fun applyAlarm(context: Context, taskJson: String?, triggerAt: Long) {
		val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
		if (manager == null) {
			Log.w(TAG, "applyAlarm skipped: alarm manager unavailable")
			return
		}
		try {
			val pending = alarmBroadcastPending(context, taskJson)
			manager.cancel(pending)
			try {
				val info = AlarmManager.AlarmClockInfo(triggerAt, alarmActivityPending(context, taskJson))
				manager.setAlarmClock(info, pending)
			} catch(error: SecurityException) {
				Log.e(TAG, "setAlarmClock denied, fallback", error)
				scheduleFallback(manager, triggerAt, pending)
			}
		} catch(e: Throwable) {
			Log.e(TAG, "applyAlarm failed", e)
		}
	}

	/**
	 * Tries an exact wake-up alarm (allowed while idle on M and above); if that throws, uses set,
	 * which the system may deliver late.
	 */
	private fun scheduleFallback(manager: AlarmManager, triggerAt: Long, pending: PendingIntent) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
			} else {
				manager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pending)
			}
		} catch(e: Throwable) {
			Log.e(TAG, "scheduleFallback exact failed, fallback to inexact", e)
			try {
				manager.set(AlarmManager.RTC_WAKEUP, triggerAt, pending)
			} catch(inner: Throwable) {
				Log.e(TAG, "scheduleFallback inexact failed", inner)
			}
		}
	}

	/**
	 * If the requested page cannot be started, the app details page is opened instead.
	 */
	private fun launchSettings(context: Context, intent: Intent) {
		try {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(intent)
		} catch(e: Throwable) {
			Log.e(TAG, "launchSettings failed, fallback to app details", e)
			try {
				val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
				fallback.data = Uri.parse("package:" + context.packageName)
				fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				context.startActivity(fallback)
			} catch(inner: Throwable) {
				Log.e(TAG, "launchSettings fallback failed", inner)
			}
		}
	}

	/**
	 * Prefers the app context and then the activity's application context; returns null when
	 * neither exists.
	 */
	private fun resolveContext(): Context? {
		val appContext = UTSAndroid.getAppContext()
		if (appContext != null) {
			return appContext
		}
		val activity = UTSAndroid.getUniActivity()
		if (activity != null) {
			return activity.applicationContext
		}
		return null
	}
}
