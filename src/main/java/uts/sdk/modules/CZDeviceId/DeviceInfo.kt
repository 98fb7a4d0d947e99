package uts.sdk.modules.CZDeviceId

import io.dcloud.uts.UTSObject

/**
 * Build values that getDeviceInfo serialises, each under its field name; slots it leaves null
 * stay null in the JSON.
 */
open class DeviceInfo(
	var deviceId: String?,
	var brand: String?,
	var device: String?,
	var model: String?,
	var manufacturer: String?,
	var product: String?,
	var hardware: String?,
	var bootloader: String?,
	var cpuAbi: String?,
	var display: String?,
	var board: String?,
	var serial: String?,
	var host: String?,
	var fingerprint: String?
) : UTSObject()
