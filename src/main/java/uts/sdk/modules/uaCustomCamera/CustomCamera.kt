package uts.sdk.modules.uaCustomCamera

import android.app.Activity
import android.content.Intent

/**
 * Opens CustomCameraActivity and hands the one result it reports (success, error or cancel) to
 * the caller that opened it; anything reported after that is dropped.
 */
object CustomCamera {
    private var onSuccess: ((String, String, Double) -> Unit)? = null
    private var onError: ((Int, String) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    fun open(activity: Activity, success: (String, String, Double) -> Unit, error: (Int, String) -> Unit, cancel: () -> Unit) {
        onSuccess = success
        onError = error
        onCancel = cancel
        activity.startActivity(Intent(activity, CustomCameraActivity::class.java))
    }

    fun success(imagePath: String, source: String, photoTakenAt: Double) {
        val callback = onSuccess
        clear()
        callback?.invoke(imagePath, source, photoTakenAt)
    }

    fun error(code: Int, message: String) {
        val callback = onError
        clear()
        callback?.invoke(code, message)
    }

    fun cancel() {
        val callback = onCancel
        clear()
        callback?.invoke()
    }

    private fun clear() {
        onSuccess = null
        onError = null
        onCancel = null
    }
}
