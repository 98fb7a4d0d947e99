/*
 * Builds a DouyinLoginFail from a code and an optional message; a null or empty message falls back
 * to the douyinLoginErrors entry for that code, or to an empty string.
 */
package uts.sdk.modules.uaDouyinLogin

import io.dcloud.uniapp.UniError

open class DouyinLoginFailImpl : UniError, DouyinLoginFail {
	override lateinit var errCode: Number
	constructor(errCode: Number, message: String?) : super() {
		this.errSubject = uniErrorSubject
		this.errCode = errCode
		// 未传入 message 时按错误码取默认文案
		this.errMsg = if ((message ?: "").length > 0) {
			message!!
		} else {
			douyinLoginErrors[errCode] ?: ""
		}
	}
}
