/*
 * Drives the Douyin login module under Robolectric. Tests register a client key, fake the app's
 * presence through the shadow package manager, start a login, and answer it in one of two ways: by
 * creating the SDK entry activity, or by handing a result to the host activity. setUp clears the
 * module's stored key and running login before each test.
 */
package uts.sdk.modules.uaDouyinLogin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import com.bytedance.sdk.open.douyin.DouYinOpenApi
import io.dcloud.uts.UniHostActivity
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.rejection
import uts.sdk.modules.start
import uts.sdk.modules.startHost
import kotlinx.coroutines.runBlocking
import uts.sdk.modules.uaDouyinLogin.douyinapi.DouYinEntryActivity

@RunWith(RobolectricTestRunner::class)
class DouyinLoginTest {
    private lateinit var host: UniHostActivity

    @Before
    fun setUp() {
        host = startHost()
        // Each test is a new process to the module: no key registered and no login running.
        for (name in listOf("clientKey", "pending")) {
            // Both fields are reset through reflection. If either is renamed, getDeclaredField
            // throws NoSuchFieldException and every test fails in setup.
            DouyinLoginNative::class.java.getDeclaredField(name).apply { isAccessible = true }.set(DouyinLoginNative, null)
        }
    }

    /**
     * Installs a bare package under the SDK's Douyin package name, which flips
     * isDouyinInstalledByJs from false to true.
     */
    private fun installDouyin() = shadowOf(host.packageManager).installPackage(PackageInfo().apply { packageName = DouYinOpenApi.DOUYIN_PACKAGE })

    /**
     * Every login asks for two scopes and passes state s1, which the answer() intent echoes back.
     * The returned pending value is later awaited or checked for its rejection.
     */
    private fun login() = start { douyinLoginByJs(DouyinLoginOptions(_uA("user_info", "mobile"), "s1")) }

    /** The Douyin app's answer. */
    private fun answer(errorCode: Int = 0, message: String? = null) = Intent().apply {
        // With the defaults (errorCode 0 and a null message) the intent is a successful
        // authorization. Tests pass -2 or -1 to get a cancel or a failure.
        putExtra(DouYinOpenApi.EXTRA_TYPE, DouYinOpenApi.TYPE_AUTHORIZATION)
        putExtra(DouYinOpenApi.EXTRA_AUTH_CODE, "code-42")
        putExtra(DouYinOpenApi.EXTRA_STATE, "s1")
        putExtra(DouYinOpenApi.EXTRA_GRANTED_PERMISSIONS, "user_info,mobile")
        putExtra(DouYinOpenApi.EXTRA_ERROR_CODE, errorCode)
        putExtra(DouYinOpenApi.EXTRA_ERROR_MSG, message)
    }

    private fun answerThroughEntry(answer: Intent) {
        // setClass retargets the same answer intent at the entry activity, and only create() is
        // run, so the pending login has to settle from onCreate alone.
        Robolectric.buildActivity(DouYinEntryActivity::class.java, answer.setClass(host, DouYinEntryActivity::class.java)).create()
    }

    private fun answerAsActivityResult(answer: Intent?) {
        // Takes and removes the request the login started for a result, so its intent can be
        // echoed back. A null answer hands the host RESULT_OK with no data.
        val request = shadowOf(host).nextStartedActivityForResult
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, answer)
    }

    /**
     * Throws ClassCastException if the login rejected with anything other than DouyinLoginFail.
     */
    private fun failure(error: Throwable): Pair<Number, String> = (error as DouyinLoginFail).let { Pair(it.errCode, it.errMsg) }

    @Test
    fun registerKeepsANonEmptyKeyOnly() {
        // An empty key is refused. The app is then installed so the following rejection can only
        // come from the missing key.
        assertFalse(registerDouyinLoginByJs(""))
        installDouyin()
        assertEquals(Pair(9008504, "抖音 SDK 未初始化"), failure(login().rejection()))
        assertTrue(registerDouyinLoginByJs("aw-key"))
    }

    @Test
    fun installedOnlyOnceTheDouyinAppIsThere() {
        registerDouyinLoginByJs("aw-key")
        assertFalse(isDouyinInstalledByJs())
        assertEquals(Pair(9008502, "未安装抖音客户端"), failure(login().rejection()))
        installDouyin()
        assertTrue(isDouyinInstalledByJs())
    }

    @Test
    fun loginAnsweredThroughTheEntryActivityResolves() {
        registerDouyinLoginByJs("aw-key")
        installDouyin()
        val pending = login()
        val request = shadowOf(host).peekNextStartedActivityForResult()
        // The scope list is sent joined with commas, and the client key is the one registered
        // above.
        assertEquals(100, request.requestCode)
        assertEquals(DouYinOpenApi.DOUYIN_PACKAGE, request.intent.component!!.packageName)
        assertEquals("user_info,mobile", request.intent.getStringExtra(DouYinOpenApi.EXTRA_SCOPE))
        assertEquals("aw-key", request.intent.getStringExtra(DouYinOpenApi.EXTRA_CLIENT_KEY))
        answerThroughEntry(answer())
        val result = runBlocking { pending.await() }
        // The granted permissions come back split on the comma of "user_info,mobile".
        assertEquals(Triple("code-42", "s1", listOf("user_info", "mobile")), Triple(result.code, result.state, result.grantedPermissions.toList()))
    }

    @Test
    fun loginAnsweredAsTheHostsActivityResultResolves() {
        registerDouyinLoginByJs("aw-key")
        installDouyin()
        val pending = login()
        answerAsActivityResult(answer())
        assertEquals("code-42", runBlocking { pending.await() }.code)
    }

    @Test
    fun cancelAndFailureRejectWithTheirCodesAndMessages() {
        registerDouyinLoginByJs("aw-key")
        installDouyin()
        var pending = login()
        answerThroughEntry(answer(-2, "用户取消了授权"))
        assertEquals(Pair(9008501, "用户取消了授权"), failure(pending.rejection()))
        // A new login starts after the first was rejected, so a rejection clears the running
        // login.
        pending = login()
        answerAsActivityResult(answer(-1, "scope invalid"))
        assertEquals(Pair(9008505, "scope invalid"), failure(pending.rejection()))
    }

    @Test
    fun aSecondLoginIsRefusedWhileOneRunsAndAnEmptyResultEndsIt() {
        registerDouyinLoginByJs("aw-key")
        installDouyin()
        val first = login()
        // The second login rejects at once while the first is still waiting for its answer.
        assertEquals(Pair(9008503, "上一次授权尚未结束"), failure(login().rejection()))
        // A result with no data ends the first login with a failure and a default message.
        answerAsActivityResult(null)
        assertEquals(Pair(9008505, "授权失败"), failure(first.rejection()))
    }
}
