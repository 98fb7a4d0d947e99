/*
 * Stand-in for the OAID library (com.github.gzuliyujiang.oaid), which no registry serves: it asks
 * the device for its OAID, which the device reports in its global settings.
 */
package com.github.gzuliyujiang.oaid

import android.app.Application
import android.content.Context
import android.provider.Settings

fun interface RegisterCallback {
	fun onComplete(id: String)
}

object DeviceIdentifier {
	private const val OAID_SETTING = "pps_oaid"

	/** The device's OAID, or "" where the device has none. */
	fun getOAID(context: Context): String {
		return Settings.Global.getString(context.contentResolver, OAID_SETTING) ?: ""
	}

	/** Looks the OAID up, on a thread of its own when async, and reports it to the callback. */
	fun register(application: Application, async: Boolean, callback: RegisterCallback) {
		val lookUp = Runnable { callback.onComplete(getOAID(application)) }
		if (async) Thread(lookUp).start() else lookUp.run()
	}
}
