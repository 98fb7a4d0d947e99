package uts.sdk.modules.uaCustomCamera

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

/**
 * Opens the full-screen camera. Exactly one of the callbacks runs: success with the photo's path,
 * its source ("camera" or "album") and when it was taken, fail with a code and message, or cancel.
 */
val openCustomCamera = fun(success: (String, String, Number) -> Unit, fail: (Number, String) -> Unit, cancel: () -> Unit) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		fail(9008402, "Camera is unavailable")
		return
	}
	CustomCamera.open(activity, success, fail, cancel)
}

fun openCustomCameraByJs(success: UTSCallback, fail: UTSCallback, cancel: UTSCallback) {
	openCustomCamera(fun(imagePath, source, photoTakenAt) {
		success(imagePath, source, photoTakenAt)
	}, fun(code, message) {
		fail(code, message)
	}, fun() {
		cancel()
	})
}
