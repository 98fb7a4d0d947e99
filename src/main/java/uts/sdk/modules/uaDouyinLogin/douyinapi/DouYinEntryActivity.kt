/*
 * Passes each Douyin SDK response to DouyinLoginNative, then forwards it to the parent entry
 * activity.
 */
package uts.sdk.modules.uaDouyinLogin.douyinapi

import android.util.Log

import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.impl.openapp.startapp.DouYinSDKEntryActivity

import uts.sdk.modules.uaDouyinLogin.DouyinLoginNative

public class DouYinEntryActivity : DouYinSDKEntryActivity() {
	override fun onResp(resp: BaseResp): Unit {
		// This runs before super, so the login module gets the response even if the parent
		// handling throws.
		DouyinLoginNative.deliverFromEntry(resp)
		try {
			super.onResp(resp)
		}
		catch (e: Throwable) {
			Log.w("ua-douyin-login", "entry forward failed", e)
		}
	}
}
