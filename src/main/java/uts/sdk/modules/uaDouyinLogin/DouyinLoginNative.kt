/*
 * Bridges Douyin open-platform authorization to a callback that takes auth code, state, granted
 * permissions, status and message, in that order. register must succeed first, because it stores
 * the client key that login needs. login keeps the callback in pending and starts the authorize
 * request. The result comes back through handleActivityResult or deliverFromEntry; each clears
 * pending before dispatch or deliver maps the SDK response to a status. Every failure passes null
 * code, null state and empty permissions.
 */
package uts.sdk.modules.uaDouyinLogin

import android.app.Activity
import android.content.Intent
import android.util.Log

import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig

import io.dcloud.uts.UTSAndroid

/**
 * 抖音开放平台授权原生桥。
 *
 * 同一时间只允许一次授权：callback 暂存在 pending 中，授权结果回来后就地清空。
 */
object DouyinLoginNative {

	private const val TAG = "ua-douyin-login"
	const val STATUS_OK = "ok"
	const val STATUS_CANCEL = "cancel"
	const val STATUS_NOT_INSTALLED = "notInstalled"
	const val STATUS_LAUNCH_FAILED = "launchFailed"
	const val STATUS_NOT_INIT = "notInit"
	const val STATUS_FAILED = "failed"

	const val AUTH_REQUEST_CODE = 100

	// 透传给抖音授权请求的本地回调入口类
	const val ENTRY_CLASS =
		"uts.sdk.modules.uaDouyinLogin.douyinapi.DouYinEntryActivity"

	// 抖音 SDK 响应 Intent 中携带的类型 extra，非 0 表示是 SDK 的响应
	private const val PARAM_TYPE = "_bytedance_params_type"

	/**
	 * Holds the callback only while an authorization is in flight; any non-null value makes login
	 * refuse with launchFailed, so each path that ends an attempt sets it back to null.
	 */
	private var pending: ((String?, String?, String?, String?, String?) -> Unit)? = null
	private var clientKey: String? = null

	/**
	 * Returns false for an empty appId, a false init or a thrown error; only a successful init
	 * stores clientKey, so a later failed call leaves an earlier key in place.
	 */
	fun register(appId: String?): Boolean {
		if (appId.isNullOrEmpty()) {
			Log.w(TAG, "register skipped: empty appId")
			return false
		}
		try {
			val ok = DouYinOpenApiFactory.init(DouYinOpenConfig(appId))
			if (ok) {
				clientKey = appId
			} else {
				Log.w(TAG, "register failed: DouYinOpenApiFactory.init returned false")
			}
			return ok
		} catch (e: Throwable) {
			Log.e(TAG, "register failed", e)
			return false
		}
	}

	/**
	 * A missing uni activity or an SDK exception is reported as not installed.
	 */
	fun isAppInstalled(): Boolean {
		val activity = UTSAndroid.getUniActivity()
			?: return false
		try {
			return DouYinOpenApiFactory.create(activity).isAppInstalled()
		} catch (e: Throwable) {
			Log.e(TAG, "isAppInstalled failed", e)
			return false
		}
	}

	fun login(
		activity: Activity?,
		permissionsCsv: String,
		state: String?,
		callback: (String?, String?, String?, String?, String?) -> Unit
	) {
		// Checks run in this order: activity, key, pending, install; so a missing key reports
		// notInit even while another attempt is pending.
		if (activity == null) {
			callback(null, null, "", STATUS_LAUNCH_FAILED, "当前页面不可用")
			return
		}
		val key = clientKey
		if (key.isNullOrEmpty()) {
			callback(null, null, "", STATUS_NOT_INIT, "抖音 SDK 未初始化")
			return
		}
		if (pending != null) {
			callback(null, null, "", STATUS_LAUNCH_FAILED, "上一次授权尚未结束")
			return
		}
		if (!isAppInstalled()) {
			callback(null, null, "", STATUS_NOT_INSTALLED, "未安装抖音客户端")
			return
		}
		try {
			val api = DouYinOpenApiFactory.create(activity)
			// pending is set before authorize is invoked; it is cleared again when authorize
			// returns false or throws, otherwise every later login would be rejected as still in
			// progress.
			pending = callback
			val request = Authorization.Request()
			request.clientKey = key
			request.scope = permissionsCsv
			request.state = state
			request.callerLocalEntry = ENTRY_CLASS
			if (!api.authorize(request)) {
				pending = null
				callback(null, null, "", STATUS_LAUNCH_FAILED, "拉起抖音授权失败")
			}
		} catch (e: Throwable) {
			pending = null
			Log.e(TAG, "login failed", e)
			callback(null, null, "", STATUS_LAUNCH_FAILED, e.message ?: "拉起抖音授权失败")
		}
	}

	// 由宿主的 onActivityResult 转发而来
	fun handleActivityResult(requestCode: Number, resultCode: Number, data: Intent?): Boolean {
		// Returns true when this result belongs to the pending authorization and has been
		// consumed; false leaves it for the host.
		val reqInt = requestCode.toInt()
		val resInt = resultCode.toInt()
		val cb = pending ?: return false
		if (data == null) {
			// data 为空仍需消费本次授权；否则 pending 悬空，下次授权被上面的 pending 检查拦成 launchFailed。
			if (reqInt == AUTH_REQUEST_CODE) {
				pending = null
				cb(null, null, "", STATUS_FAILED, "授权失败")
				return true
			}
			return false
		}
		val isSdkResp = data.getIntExtra(PARAM_TYPE, 0) != 0
		// Accepted if the request code is AUTH_REQUEST_CODE or the SDK type extra is non-zero;
		// e.g. request code 7 with type 0 returns false and keeps pending.
		if (reqInt != AUTH_REQUEST_CODE && !isSdkResp) {
			return false
		}
		// Cleared before the activity lookup, so a missing activity still ends the attempt with
		// launchFailed.
		pending = null
		val activity = UTSAndroid.getUniActivity() ?: run {
			cb(null, null, "", STATUS_LAUNCH_FAILED, "当前页面不可用")
			return true
		}
		Log.d(TAG, "handleActivityResult requestCode=$reqInt resultCode=$resInt")
		dispatch(cb, activity, data)
		return true
	}

	// 把回调入口收到的 BaseResp 交给本次 pending 的 callback
	fun deliverFromEntry(resp: BaseResp?) {
		val cb = pending
		if (cb == null) {
			Log.w(TAG, "deliverFromEntry ignored: no pending auth")
			return
		}
		// Both result paths clear pending first, so whichever runs first for an attempt delivers
		// it and the other is ignored.
		pending = null
		deliver(cb, resp)
	}

	private fun dispatch(
		callback: (String?, String?, String?, String?, String?) -> Unit,
		activity: Activity,
		data: Intent
	) {
		try {
			// Responses go to deliver; onErrorIntent reports launchFailed; incoming requests are
			// ignored.
			DouYinOpenApiFactory.create(activity).handleIntent(data, object : IApiEventHandler {
				override fun onResp(resp: BaseResp?) = deliver(callback, resp)
				override fun onErrorIntent(intent: Intent?) {
					callback(null, null, "", STATUS_LAUNCH_FAILED, "抖音授权回调异常")
				}
				override fun onReq(req: BaseReq?) {}
			})
		} catch (e: Throwable) {
			Log.e(TAG, "dispatch failed", e)
			callback(null, null, "", STATUS_LAUNCH_FAILED, e.message ?: "授权回调处理失败")
		}
	}

	private fun deliver(
		callback: (String?, String?, String?, String?, String?) -> Unit,
		resp: BaseResp?
	) {
		// Only a successful Authorization.Response yields ok with code, state and permissions;
		// cancel and failure use the SDK errorMsg or a default text, and a null response is
		// failed.
		if (resp is Authorization.Response) {
			if (resp.isSuccess()) {
				callback(resp.authCode, resp.state, resp.grantedPermissions ?: "", STATUS_OK, "")
				return
			}
			if (resp.isCancel()) {
				callback(null, null, "", STATUS_CANCEL, resp.errorMsg ?: "用户取消授权")
				return
			}
			callback(null, null, "", STATUS_FAILED, resp.errorMsg ?: "授权失败")
			return
		}
		if (resp != null) {
			if (resp.isCancel()) {
				callback(null, null, "", STATUS_CANCEL, resp.errorMsg ?: "用户取消授权")
				return
			}
			callback(null, null, "", STATUS_FAILED, resp.errorMsg ?: "授权失败")
			return
		}
		callback(null, null, "", STATUS_FAILED, "授权失败")
	}
}
