/*
 * Produces a device identifier by trying sources in a fixed order (OAID, ANDROID_ID, a MAC
 * address, the hardware serial below Android 10, then a random UUID) and returning the first
 * non-empty one. Each source helper turns its known placeholder values into "" so the chain moves
 * on to the next source. The MAC lookup tries the wlan0 interface, then the interface holding the
 * first up, non-loopback IPv4 address, then WifiInfo, and treats WIFI_AP_ADDRESS as no address.
 * IMEI/MEID and OAID are also offered through callbacks, and initSDK registers the
 * DeviceIdentifier library that getOAIDSync reads. Every helper needs UTSAndroid's app context to
 * be non-null.
 */
package uts.sdk.modules.CZDeviceId

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils

import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.github.gzuliyujiang.oaid.RegisterCallback

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.console

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Enumeration
import java.util.UUID

/**
 * Each step runs only while the result so far is empty, and generateUUID never returns "", so the
 * result is never empty; a UUID result is not stored here and differs on each call.
 */
fun getUniqueDeviceId() : String {
	var id = getOAIDSync()
	if (TextUtils.isEmpty(id)) {
		id = getDeviceId()
	}
	if (TextUtils.isEmpty(id)) {
		id = getMacAddress()
	}
	// 仅在 Android 10 以下尝试硬件序列号
	if (TextUtils.isEmpty(id) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
		id = getSerial()
	}
	if (TextUtils.isEmpty(id)) {
		id = generateUUID()
	}
	return id
}

// 获取 ANDROID_ID，排除固定的无效值
fun getDeviceId() : String {
	val id = Settings.Secure.getString(UTSAndroid.getAppContext()!!.getContentResolver(), Settings.Secure.ANDROID_ID)
	return if("9774d56d682e549c" == id)
		""
	else
		id
}

fun getOAID(valueDone: (value: String)->Unit) {
	// valueDone runs at once on the caller's thread with the same value getOAIDSync returns.
	valueDone(getOAIDSync())
}

// 同步返回
fun getOAIDSync() : String {
	// UTSAndroid.getOAID is asked only when the library value is empty; the three all-zero forms
	// checked next are then cleared from either source.
	var oaid = DeviceIdentifier.getOAID(UTSAndroid.getAppContext()!!)
	if(TextUtils.isEmpty(oaid)){
		// 尝试 uts oaid
		oaid = UTSAndroid.getOAID()
	}
	if("00000000-0000-0000-0000-000000000000" == oaid) {
		oaid = ""
	} else if("0000000000000000000000000000000000000000000000000000000000000000" == oaid) {
		oaid = ""
	} else if("0000000000000000" == oaid) {
		oaid = ""
	}
	return oaid
}

/**
 * Every path calls valueDone exactly once: with "" on Android 10 and later, on a denied
 * permission, or when the second callback fires.
 */
fun getImeiOrMeid(imei: Boolean, valueDone: (value: String) -> Unit) {
	// Android 10 及以上直接返回空串
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		valueDone("")
		return
	}
	UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, _uA("android.permission.READ_PHONE_STATE"), fun(allRight: Boolean, _: UTSArray<String>){
		if(allRight) {
			val manager = UTSAndroid.getAppContext()!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
			// 高于26使用getMeid/getImei
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if(imei) {
					// Both SIM slots 0 and 1 are read, and getMinOne picks between them, so a
					// one-SIM phone still yields its single value.
					val imeiMinSlot:String = manager.getImei(0) ?: ""
					val imeiMaxSlot:String = manager.getImei(1) ?: ""
					// 取较小者
					valueDone(getMinOne(imeiMinSlot, imeiMaxSlot))
					return
				} else {
					val meidMinSlot:String = manager.getMeid(0) ?: ""
					val meidMaxSlot:String = manager.getMeid(1) ?: ""
					valueDone(getMinOne(meidMinSlot, meidMaxSlot))
					return
				}
			} else {
				@Suppress("DEPRECATION", "KotlinRedundantDiagnosticSuppress")
				val deviceId = manager.getDeviceId()
				if(imei) {
					// Below Android O one getDeviceId value serves both kinds, and its length
					// decides: a 15-character value answers imei=true, but imei=false gets "".
					if(!TextUtils.isEmpty(deviceId) && deviceId!!.length >= 15) {
						valueDone(deviceId)
						return
					}
				} else {
					if(!TextUtils.isEmpty(deviceId) && deviceId!!.length == 14) {
						// 长度为 14 时视为 meid
						valueDone(deviceId)
						return
					}
				}
			}
			// An empty device id, or one of another length, still answers: with "".
			valueDone("")
		} else {
			valueDone("")
		}
	}, fun(_: Boolean, _: UTSArray<String>){
		valueDone("")
	}, true)
}

const val WIFI_AP_ADDRESS = "02:00:00:00:00:00"

/**
 * False only for an empty string or the placeholder; any other string counts as a MAC address,
 * whatever its format.
 */
fun isAddress(address: String) : Boolean {
	if (TextUtils.isEmpty(address)) {
		return false
	}
	return WIFI_AP_ADDRESS != address
}

fun getMacAddress() : String {
	// getMacAddressByNet returns "" rather than the placeholder on a miss, which the empty checks
	// here and in getUniqueDeviceId rely on.
	var macAddress = getMacAddressByNet()
	// 如果无mac地址，则尝试开关wifi后再获取
	if (TextUtils.isEmpty(macAddress) && !getWifiEnabled()) {
		setWifiEnabled(true)
		setWifiEnabled(false)
		macAddress = getMacAddressByNet()
	}
	return macAddress
}

fun setWifiEnabled(enabled: Boolean) {
	val wifi = UTSAndroid.getAppContext()!!.getSystemService(Context.WIFI_SERVICE) as WifiManager?
	if (wifi == null) {
		return
	}
	// A call that asks for the current state makes no system call.
	if (enabled == wifi.isWifiEnabled()) {
		return
	}
	wifi.setWifiEnabled(enabled)
}
 
fun getWifiEnabled() : Boolean {
	val wifi = UTSAndroid.getAppContext()!!.getSystemService(Context.WIFI_SERVICE) as WifiManager?
	if (wifi == null) {
		return false
	}
	return wifi.isWifiEnabled()
}

fun getMacAddressByNet() : String {
	// 优先根据网络信息获取
	var mac = getMacAddressByNetworkInterface()
	// Each helper returns WIFI_AP_ADDRESS on failure, so isAddress rejects it and the next source
	// is tried.
	if(isAddress(mac)){
		return mac
	}
	mac = getMacAddressByInetAddress()
	if(isAddress(mac)){
		return mac
	}
	mac = getMacAddressByWifiInfo()
	if(isAddress(mac)){
		return mac
	}
	return ""
}

//需要 android.permission.ACCESS_WIFI_STATE 权限
fun getMacAddressByWifiInfo() : String {
	try {
		val wifi = UTSAndroid.getAppContext()!!.getSystemService(Context.WIFI_SERVICE) as WifiManager?
		if (wifi != null) {
			val info = wifi.getConnectionInfo()
			if (info != null) {
				val macAddress = info.getMacAddress()
				if (!TextUtils.isEmpty(macAddress)) {
					return macAddress!!
				}
			}
		}
	} catch (e: Throwable) {
		e.printStackTrace()
	}
	// The placeholder rather than "" keeps the failure value the same for all three MAC helpers.
	return WIFI_AP_ADDRESS;
}

//需要 android.permission.INTERNET 权限
fun getMacAddressByInetAddress() : String {
	try {
		val inetAddress = getInetAddress()
		if (inetAddress != null) {
			val ni: NetworkInterface? = NetworkInterface.getByInetAddress(inetAddress)
			if (ni != null) {
				val macBytes = ni.getHardwareAddress()
				if (macBytes != null && macBytes.isNotEmpty()) {
					val macAddress = StringBuilder()
					for (i in 0 until macBytes.size) {
						// Java's %02x prints a negative byte unsigned, so -1 gives "ff:".
						macAddress.append(String.format("%02x:", macBytes[i]))
					}
					// The trailing colon is dropped: six bytes give 18 characters, trimmed to 17.
					return macAddress.substring(0, macAddress.length - 1)
				}
			}
		}
	}catch (e: Throwable) {
		e.printStackTrace()
	}
	return WIFI_AP_ADDRESS;
}

fun getInetAddress() : InetAddress? {
	try {
		val en = NetworkInterface.getNetworkInterfaces()
		while (en.hasMoreElements()) {
			val ni = en.nextElement();
			if (!ni.isUp()) continue
			val enAddress = ni.getInetAddresses()
			while (enAddress.hasMoreElements()) {
				val inetAddress = enAddress.nextElement()
				if (!inetAddress.isLoopbackAddress()) {
					val hostAddress = inetAddress.getHostAddress() ?: ""
					// A host address without ":" is IPv4, so IPv6 addresses are skipped; the first
					// match in interface order wins.
					if (hostAddress.indexOf(":") < 0) {
						return inetAddress;
					}
				}
			}
		}
	} catch (e: Throwable) {
		e.printStackTrace()
	}
	return null;
}

//需要 android.permission.INTERNET 权限
fun getMacAddressByNetworkInterface() : String {
	try {
		val macAddress = StringBuilder();
		val en: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
		while (en.hasMoreElements()) {
			val ni = en.nextElement()
			if (ni == null) {
				continue
			}
			// Only the interface named wlan0, in any letter case, is read; others are ignored even
			// if they have a hardware address.
			if ("wlan0".equals(ni.getName(), ignoreCase = true)) {
				val macBytes: ByteArray? = ni.getHardwareAddress()
				if (macBytes != null && macBytes.isNotEmpty()) {
					for (i in 0 until macBytes.size) {
						macAddress.append(String.format("%02x:", macBytes[i]))
					}
					return macAddress.substring(0, macAddress.length - 1)
				}
			}
		}
	} catch (e: Throwable) {
		e.printStackTrace()
	}
	return WIFI_AP_ADDRESS;
}

fun getSerial() : String {
	var serial = ""
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		try {
			// An exception here is printed and the serial stays "", so the second attempt below
			// still runs.
			serial = Build.getSerial();
		} catch (e: Throwable) {
			e.printStackTrace();
		}
	}
	if (TextUtils.isEmpty(serial)) {
		// Without the phone permission Android refuses getSerial, as above; the serial stays "".
		try {
			// Below O this reads the Build.SERIAL field, which needs no call.
			serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else Build.SERIAL;
		} catch (e: Throwable) {
			e.printStackTrace();
		}
	}
	// 取值为 'unknown' 时视为无效
	if ("unknown" == serial) {
		serial = "";
	}
	return serial
}

fun getDeviceInfo() : String {
	// The values are passed by position, so their order must match the DeviceInfo constructor; the
	// null slots are left for values not read here.
	return JSON.stringify(
		DeviceInfo(
			null,
			Build.BRAND,
			Build.DEVICE,
			null,
			null,
			null,
			Build.HARDWARE,
			Build.BOOTLOADER,
			Build.CPU_ABI,
			Build.DISPLAY,
			null,
			null,
			Build.HOST,
			Build.FINGERPRINT
		)
	);
}

fun generateUUID() : String {
	return UUID.randomUUID().toString();
}

fun initSDK(completeListener: ((res: Boolean)-> Unit)?) {
	DeviceIdentifier.register(UTSAndroid.getAppContext() as Application, false, RegisterCallback { id:String ->
		console.log("device id return " + id);
	    // completeListener is optional and gets true only when the registered callback delivers a
	    // non-empty id.
	    completeListener?.invoke(!TextUtils.isEmpty(id))
    })
}


/**
 * Empty values never win: for "", "35" the result is "35"; with both set, the lexicographically
 * smaller one wins, so "35" beats "86", and on a tie s0 is returned.
 */
fun getMinOne(s0: String, s1:String) : String  {
	val firstEmpty = TextUtils.isEmpty(s0)
	val secondEmpty = TextUtils.isEmpty(s1)
	if (firstEmpty && secondEmpty) {
		return ""
	}
	
	if (!firstEmpty && !secondEmpty) {
		if (s0.compareTo(s1) <= 0) {
			return s0
		}
		return s1
	}
	
	if (!firstEmpty) {
		return s0
	} else {
		return s1
	}
}
