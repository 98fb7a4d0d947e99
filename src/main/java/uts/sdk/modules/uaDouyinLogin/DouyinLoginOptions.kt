package uts.sdk.modules.uaDouyinLogin

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 抖音登录参数。
 */
open class DouyinLoginOptions(
	/** 申请的权限列表 */
	var permissions: UTSArray<String>? = null,
	/** 随授权请求传出并在结果中带回的状态 */
	var state: String? = null
) : UTSObject()
