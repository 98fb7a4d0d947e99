/*
 * Tests the CZDeviceId functions against Robolectric's settings, telephony, Wi-Fi and Build
 * shadows, after startHost has handed the host activity to the runtime. Each test first writes the
 * device values it needs: the "pps_oaid" global setting, the secure ANDROID_ID, the phone's IMEI,
 * or the serial. It then checks what the module returns. Taken together, the tests pin down an
 * order for getUniqueDeviceId: the OAID first, then the Android ID, then the MAC address or a
 * fresh UUID. One test fakes Build.VERSION.SDK_INT through reflection and restores it in a finally
 * block. The RefusedSerial shadow makes Build.getSerial throw.
 */
package uts.sdk.modules.CZDeviceId

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.startHost

@RunWith(RobolectricTestRunner::class)
class DeviceIdTest {
    private lateinit var context: Context
    /**
     * Matches only lowercase hex in the 8-4-4-4-12 form, which is how generateUUID's values and
     * the last fallback of getUniqueDeviceId are checked.
     */
    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    @Before
    fun setUp() {
        context = startHost().applicationContext
    }

    /**
     * The module reads this global setting as the device's OAID, so each test controls that source
     * by writing to it.
     */
    private fun deviceOaid(value: String) = Settings.Global.putString(context.contentResolver, "pps_oaid", value)

    private fun androidId(value: String) = Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, value)

    @Test
    fun uniqueIdPrefersOaidThenAndroidId() {
        deviceOaid("a1b2c3d4-0000-4000-8000-123456789abc")
        androidId("5a6b7c8d9e0f1a2b")
        assertEquals("a1b2c3d4-0000-4000-8000-123456789abc", getUniqueDeviceId())
        // An all-zero OAID counts as no OAID, so the same call now falls back to the Android ID
        // set above.
        deviceOaid("00000000-0000-0000-0000-000000000000")
        assertEquals("5a6b7c8d9e0f1a2b", getUniqueDeviceId())
    }

    @Test
    fun uniqueIdFallsThroughToMacOrUuidWithoutOaidAndAndroidId() {
        // With only the rejected Android ID and no OAID, the result depends on whether this
        // environment yields a MAC address, so the test accepts either the MAC or a UUID.
        androidId("9774d56d682e549c")
        val id = getUniqueDeviceId()
        val mac = getMacAddress()
        if (mac.isEmpty()) assertTrue(id.matches(uuid)) else assertEquals(mac, id)
    }

    @Test
    fun androidIdDropsTheKnownInvalidValue() {
        androidId("5a6b7c8d9e0f1a2b")
        assertEquals("5a6b7c8d9e0f1a2b", getDeviceId())
        androidId("9774d56d682e549c")
        assertEquals("", getDeviceId())
    }

    @Test
    fun oaidComesFromTheDeviceAndZeroFormsBecomeEmpty() {
        deviceOaid("f0e1d2c3b4a59687")
        var reported = ""
        getOAID { reported = it }
        assertEquals("f0e1d2c3b4a59687", reported)
        // Three zero forms all read as empty: the dashed UUID shape, 64 zeros and 16 zeros.
        for (zero in listOf("00000000-0000-0000-0000-000000000000", "0".repeat(64), "0".repeat(16))) {
            deviceOaid(zero)
            assertEquals("", getOAIDSync())
        }
    }

    @Test
    fun initSdkReportsWhetherAnIdCameBack() {
        val results = ArrayList<Boolean>()
        deviceOaid("f0e1d2c3b4a59687")
        // initSDK answers true when an OAID comes back and false when the setting is empty, so the
        // list ends up as [true, false].
        initSDK { results.add(it) }
        deviceOaid("")
        initSDK { results.add(it) }
        assertEquals(listOf(true, false), results)
    }

    @Test
    fun imeiAndMeidAreEmptyFromAndroid10() {
        var reported: String? = null
        getImeiOrMeid(true) { reported = it }
        assertEquals("", reported)
    }

    @Test
    fun imeiAndMeidBeforeAndroid10AnswerOnceWithOneSimOrAnOddDeviceId() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val phone = shadowOf(context.getSystemService(TelephonyManager::class.java))
        phone.setImei(0, "490154203237518")
        phone.setDeviceId("12345")
        val reported = ArrayList<String>()
        val sdk = Build.VERSION.SDK_INT
        try {
            // Traced: at P, true gives the IMEI and false gives "" even though a device id is set;
            // at N_MR1, true gives "". Three calls add three entries, so each call answers exactly
            // once.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
            getImeiOrMeid(true) { reported.add(it) }
            getImeiOrMeid(false) { reported.add(it) }
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
            getImeiOrMeid(true) { reported.add(it) }
        } finally {
            // SDK_INT is a static field and stays changed for later code in the same sandbox
            // unless it is put back here, even when an assertion throws.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(listOf("490154203237518", "", ""), reported)
    }

    @Test
    fun macAddressIsRealOrEmptyNeverThePlaceholder() {
        val mac = getMacAddress()
        // The test requires that WIFI_AP_ADDRESS is never returned and that any address returned
        // is six lowercase hex pairs joined by colons.
        assertNotEquals(WIFI_AP_ADDRESS, mac)
        assertTrue(mac, mac.isEmpty() || mac.matches(Regex("([0-9a-f]{2}:){5}[0-9a-f]{2}")))
        assertFalse(isAddress(WIFI_AP_ADDRESS))
        assertFalse(isAddress(""))
        assertTrue(isAddress("0a:1b:2c:3d:4e:5f"))
    }

    @Test
    fun wifiSwitchActsOnTheWifiManager() {
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // setWifiEnabled must change the WifiManager's own state, and getWifiEnabled must read
        // that same state back.
        setWifiEnabled(false)
        assertFalse(wifi.isWifiEnabled)
        assertFalse(getWifiEnabled())
        setWifiEnabled(true)
        assertTrue(wifi.isWifiEnabled)
        assertTrue(getWifiEnabled())
    }

    @Test
    fun serialDropsUnknown() {
        ShadowBuild.setSerial("R58M12ABCDE")
        assertEquals("R58M12ABCDE", getSerial())
        // Build.UNKNOWN is reported as an empty serial rather than passed through.
        ShadowBuild.setSerial(Build.UNKNOWN)
        assertEquals("", getSerial())
    }

    @Test
    @Config(shadows = [RefusedSerial::class])
    fun serialIsEmptyWhenAndroidRefusesIt() {
        // RefusedSerial makes the platform call throw SecurityException; getSerial has to turn
        // that into "" rather than let it escape.
        assertEquals("", getSerial())
    }

    @Test
    fun deviceInfoNamesEachBuildValue() {
        // getDeviceInfo returns a JSON string. "model" is present but null, so slots left empty in
        // DeviceInfo still appear under their names.
        val info = JSONObject(getDeviceInfo())
        assertEquals(Build.BRAND, info.getString("brand"))
        assertEquals(Build.DEVICE, info.getString("device"))
        assertEquals(Build.FINGERPRINT, info.getString("fingerprint"))
        assertEquals(Build.CPU_ABI, info.getString("cpuAbi"))
        assertTrue(info.has("model") && info.isNull("model"))
    }

    @Test
    fun uuidIsFreshEachTime() {
        val first = generateUUID()
        assertTrue(first.matches(uuid))
        assertNotEquals(first, generateUUID())
    }

    @Test
    fun minOnePicksTheSmallerNonEmptyValue() {
        assertEquals("", getMinOne("", ""))
        assertEquals("35", getMinOne("", "35"))
        // The values are compared as text: "35" sorts before "4", so "35" is returned. An empty
        // value is skipped unless both are empty.
        assertEquals("35", getMinOne("4", "35"))
        assertEquals("12", getMinOne("12", ""))
        assertEquals("7", getMinOne("7", "7"))
    }
}

/** Android 8 and later refuse the serial to an app without the phone permission. */
@Implements(Build::class)
class RefusedSerial {
    /**
     * Robolectric needs the replacement to be a static method with the same signature as
     * Build.getSerial, hence the companion with JvmStatic.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun getSerial(): String = throw SecurityException("getSerial: no phone permission")
    }
}
