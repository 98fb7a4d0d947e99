package uts.sdk.modules.uaDouyinLogin

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

val uniErrorSubject = "ua-douyin-login";

val douyinLoginErrors: Map<Number, String> = Map(_uA(
	_uA(9008501, "用户取消授权"),
	_uA(9008502, "未安装抖音客户端"),
	_uA(9008503, "拉起抖音授权失败"),
	_uA(9008504, "抖音 SDK 未初始化"),
	_uA(9008505, "授权失败")
));

/**
 * One code per failure status of DouyinLoginNative; any other status counts as failed.
 */
fun douyinLoginErrorCode(status: String?): Number {
	return when (status) {
		DouyinLoginNative.STATUS_CANCEL -> 9008501
		DouyinLoginNative.STATUS_NOT_INSTALLED -> 9008502
		DouyinLoginNative.STATUS_LAUNCH_FAILED -> 9008503
		DouyinLoginNative.STATUS_NOT_INIT -> 9008504
		else -> 9008505
	}
}

// Set up with the module: the host activity's results reach a running login through the runtime.
private val activityResultHook = UTSAndroid.onAppActivityResult { requestCode, resultCode, data ->
	DouyinLoginNative.handleActivityResult(requestCode, resultCode, data)
}

val registerDouyinLogin = fun(appKey: String): Boolean {
	return DouyinLoginNative.register(appKey)
}

val isDouyinInstalled = fun(): Boolean {
	return DouyinLoginNative.isAppInstalled()
}

/**
 * Resolves with the authorisation code, state and granted permissions; rejects with a
 * DouyinLoginFailImpl whose code stands for the status and whose message is the native one.
 */
val douyinLogin = fun(options: DouyinLoginOptions): UTSPromise<DouyinLoginResult> {
	return UTSPromise { resolve, reject ->
		val permissions = options.permissions?.joinToString(",") ?: ""
		DouyinLoginNative.login(UTSAndroid.getUniActivity(), permissions, options.state) { code, state, grantedPermissions, status, message ->
			if (status == DouyinLoginNative.STATUS_OK) {
				val granted = UTSArray<String>()
				(grantedPermissions ?: "").split(",").filterTo(granted) { it.isNotEmpty() }
				resolve(DouyinLoginResult(code ?: "", state ?: "", granted))
			} else {
				reject(DouyinLoginFailImpl(douyinLoginErrorCode(status), message))
			}
		}
	}
}

fun registerDouyinLoginByJs(appKey: String): Boolean {
	return registerDouyinLogin(appKey)
}

fun isDouyinInstalledByJs(): Boolean {
	return isDouyinInstalled()
}

suspend fun douyinLoginByJs(options: DouyinLoginOptions): Deferred<DouyinLoginResult> {
	return douyinLogin(options).toDeferred()
}
