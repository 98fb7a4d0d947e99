/*
 * Handles the alarm broadcast scheduled by RecordsAlarmNative. It first posts the full-screen
 * alarm notification, then tries to start RecordsAlarmActivity directly with the same task JSON
 * and flags that the notification's intent uses. If the direct start throws, the error is logged
 * and the posted notification remains.
 */
package uts.sdk.modules.uaRecordsNotify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class RecordsAlarmReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		try {
			val taskJson = intent.getStringExtra(RecordsAlarmNative.EXTRA_TASK)
			RecordsAlarmNative.postAlarmNotification(context, taskJson)
			val activityIntent = Intent(context, RecordsAlarmActivity::class.java)
			activityIntent.action = RecordsAlarmNative.ACTION_ALARM
			activityIntent.putExtra(RecordsAlarmNative.EXTRA_TASK, taskJson)
			activityIntent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
					or Intent.FLAG_ACTIVITY_CLEAR_TOP
					or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
			)
			context.startActivity(activityIntent)
		} catch(e: Throwable) {
			Log.e("ua-records-alarm", "RecordsAlarmReceiver onReceive failed", e)
		}
	}
}
