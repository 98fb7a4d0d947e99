/*
 * Receives the alarm broadcasts scheduled by RecordsNotifyNative. It posts a reminder notification
 * from their extras and removes the ongoing notification when the due alarm fires.
 */
package uts.sdk.modules.uaRecordsNotify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 闹钟触发：显示提醒通知；到点时移除常驻通知
 */
class RecordsNotifyReceiver : BroadcastReceiver() {

    /**
     * Every action posts a reminder, and missing extras become empty strings. Only ACTION_DUE also
     * cancels the ongoing notification, so the earlier reminder leaves the countdown visible.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: ""
        val title = intent.getStringExtra(RecordsNotifyNative.EXTRA_TITLE) ?: ""
        val body = intent.getStringExtra(RecordsNotifyNative.EXTRA_BODY) ?: ""
        RecordsNotifyNative.postReminder(context, title, body)
        if (action == RecordsNotifyNative.ACTION_DUE) {
            RecordsNotifyNative.cancelOngoing(context)
        }
    }
}
