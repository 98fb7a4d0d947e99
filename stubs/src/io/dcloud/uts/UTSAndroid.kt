/*
 * Stand-in for the app's script runtime (package io.dcloud.uts), the host that loads these modules;
 * no registry serves it. It holds only the members the modules call, plus the host's side of them:
 * the host activity hands itself over when it starts and forwards its activity results.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.util.concurrent.Executors

object UTSAndroid {
	private var appContext: Context? = null
	private var uniActivity: Activity? = null
	private val activityResultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()
	private val io = Executors.newCachedThreadPool { task -> Thread(task, "uts-io").apply { isDaemon = true } }

	/** The host's part: the activity the script pages run in, and its application. */
	fun attach(activity: Activity) {
		uniActivity = activity
		appContext = activity.applicationContext
	}

	fun getAppContext(): Context? = appContext

	fun getUniActivity(): Activity? = uniActivity

	/** "main" posts to the main looper; any other name runs on a background thread. */
	fun getDispatcher(name: String): UTSTaskDispatcher {
		if (name == "main") {
			return UTSTaskDispatcher { task -> Handler(Looper.getMainLooper()).post(task) }
		}
		return UTSTaskDispatcher { task -> io.execute(task) }
	}

	/**
	 * The system answers with the permissions' current state: success gets (true, granted) when
	 * every asked permission is granted, fail gets (false, granted) otherwise.
	 */
	fun requestSystemPermission(
		activity: Activity,
		permissions: UTSArray<String>,
		success: (Boolean, UTSArray<String>) -> Unit,
		fail: (Boolean, UTSArray<String>) -> Unit,
		showAgain: Boolean = false
	) {
		val granted = UTSArray<String>()
		permissions.filterTo(granted) { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
		if (granted.size == permissions.size) success(true, granted) else fail(false, granted)
	}

	/** The OAID the device reports in its global settings, "" where it has none. */
	fun getOAID(): String {
		val context = appContext ?: return ""
		return Settings.Global.getString(context.contentResolver, "pps_oaid") ?: ""
	}

	fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
		activityResultListeners.add(listener)
	}

	/** The host's part: its onActivityResult lands here. */
	fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		activityResultListeners.toList().forEach { it(requestCode, resultCode, data) }
	}
}

class UTSTaskDispatcher(private val executor: (Runnable) -> Unit) {
	fun async(task: (Any?) -> Unit, param: Any?) {
		executor(Runnable { task(param) })
	}
}

/** The host activity: it hands itself to the runtime and forwards its activity results. */
open class UniHostActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		UTSAndroid.attach(this)
	}

	@Deprecated("Deprecated in Android API 30")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
	}
}
