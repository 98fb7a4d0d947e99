/*
 * Declares the error shape for a failed Douyin login: a UniError with a Number errCode.
 */
package uts.sdk.modules.uaDouyinLogin

import io.dcloud.uniapp.IUniError

/**
 * 抖音登录失败的错误对象。
 */
interface DouyinLoginFail : IUniError {
	override var errCode: Number
}
