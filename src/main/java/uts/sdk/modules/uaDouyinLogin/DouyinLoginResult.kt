package uts.sdk.modules.uaDouyinLogin

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 抖音登录成功的结果。
 */
open class DouyinLoginResult(
	/** 授权码 */
	@JsonNotNull
	var code: String,
	/** 随授权请求带回的状态 */
	@JsonNotNull
	var state: String,
	/** 用户实际授权的权限 */
	@JsonNotNull
	var grantedPermissions: UTSArray<String>
) : UTSObject()
