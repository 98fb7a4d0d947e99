/*
 * Restores alarms after a device reboot or an app update: on BOOT_COMPLETED or MY_PACKAGE_REPLACED
 * it calls RecordsAlarmNative.rescheduleFromStorage. Other or missing actions are ignored, and any
 * thrown error is logged instead of propagating.
 */
package uts.sdk.modules.uaRecordsNotify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 监听 BOOT_COMPLETED / MY_PACKAGE_REPLACED,从存储重新调度闹钟。
 */
class RecordsAlarmBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    try {
      val action = intent.action ?: return
      if (action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_MY_PACKAGE_REPLACED) {
        RecordsAlarmNative.rescheduleFromStorage()
      }
    } catch (error: Throwable) {
      Log.e("ua-records-alarm", "RecordsAlarmBootReceiver onReceive failed", error)
    }
  }
}
