/*
 * Stand-in for the script runtime's error types (package io.dcloud.uniapp): the error object a
 * module hands to a script's fail callback or promise rejection.
 */
package io.dcloud.uniapp

interface IUniError {
	var errSubject: String
	var errCode: Number
	var errMsg: String
}

open class UniError : Exception(), IUniError {
	override var errSubject: String = ""
	override var errCode: Number = 0
	override var errMsg: String = ""
	override val message: String get() = errMsg
}
