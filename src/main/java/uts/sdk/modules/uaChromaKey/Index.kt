/*
 * Runs chroma key processing on Android. chromaKey checks src, applies defaults and clamps values,
 * calls ChromaKeyNative.chromaKey on the io dispatcher, then reports back on the main dispatcher.
 * A zero native code yields a ChromaKeyResult for success, while other codes and thrown errors
 * yield a ChromaKeyFailImpl for fail. On every path, complete follows with the same object.
 */
package uts.sdk.modules.uaChromaKey

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals

val uniErrorSubject = "ua-chroma-key";

/**
 * normalizeErrorCode accepts exactly these five codes.
 */
val chromaKeyErrors: Map<Number, String> = Map(_uA(
	_uA(9008601, "src 不能为空"),
	_uA(9008602, "图片读取失败"),
	_uA(9008603, "结果文件写入失败"),
	_uA(9008604, "绿幕抠图处理失败"),
	_uA(9008605, "当前平台不支持绿幕抠图")
));

fun buildSuccessResult(imagePath: String, width: Number, height: Number): ChromaKeyResult {
	return ChromaKeyResult(0, "chromaKey:ok", imagePath, width, height)
}

/**
 * Passes the five known codes through unchanged; any other non-zero native code, such as 42,
 * becomes the generic processing failure 9008604.
 */
fun normalizeErrorCode(code: Number): Number {
	if (numberEquals(code, 9008601) || numberEquals(code, 9008602) || numberEquals(code, 9008603) || numberEquals(code, 9008604) || numberEquals(code, 9008605)) {
		return code
	}
	return 9008604
}

val chromaKey = fun(options: ChromaKeyOptions) {
	// An empty src fails synchronously, before any dispatch, calling fail and then complete.
	if (options.src.isEmpty()) {
		val err = ChromaKeyFailImpl(9008601);
		console.error("[ua-chroma-key][android] invalid src", err.errCode, err.errMsg);
		options.fail?.invoke(err);
		options.complete?.invoke(err);
		return
	}
	// An unset keyColor defaults to pure green.
	val keyColor = if (options.keyColor != null) { options.keyColor } else { "#00FF00" };
	// Tuning values are clamped to [0, 1]
	val threshold = if (options.threshold != null) { Math.max(0, Math.min(1, options.threshold as Number)) } else { 0.35 };
	// For example, a smoothness of 1.5 becomes 1 and -0.2 becomes 0; unset values fall back to
	// 0.35, 0.12 and 0.6.
	val smoothness = if (options.smoothness != null) { Math.max(0, Math.min(1, options.smoothness as Number)) } else { 0.12 };
	val spill = if (options.spill != null) { Math.max(0, Math.min(1, options.spill as Number)) } else { 0.6 };
	val crop = if (options.crop != null) { options.crop as Boolean } else { true };
	console.log("[ua-chroma-key][android] dispatching native chroma key");

	// Native work runs on the io dispatcher, so the caller returns at once; every callback is
	// posted back to main.
	UTSAndroid.getDispatcher("io").async( fun(_){
		try {
			val nativeResult = ChromaKeyNative.chromaKey(options.src, keyColor!!, threshold, smoothness, spill, crop);
			UTSAndroid.getDispatcher("main").async( fun(_){
				if (nativeResult.code == 0) {
					val result = buildSuccessResult(nativeResult.imagePath, nativeResult.width, nativeResult.height);
					console.log("[ua-chroma-key][android] success", JSON.stringify(result));
					options.success?.invoke(result);
					options.complete?.invoke(result);
				} else {
					val normalizedCode = normalizeErrorCode(nativeResult.code);
					val err = ChromaKeyFailImpl(normalizedCode);
					// An empty native message keeps the text that ChromaKeyFailImpl set for the
					// code.
					if (nativeResult.message.length > 0) {
						err.errMsg = nativeResult.message;
					}
					console.error("[ua-chroma-key][android] native fail", err.errCode, err.errMsg);
					options.fail?.invoke(err);
					options.complete?.invoke(err);
				}
			}, null);
		} catch (e: Throwable) {
			// Any throwable from the native call is reported on main as 9008604, with the
			// exception text as the message.
			UTSAndroid.getDispatcher("main").async( fun(_){
				val err = ChromaKeyFailImpl(9008604);
				err.errMsg = ("UTS 调用异常: ${e.toString()}");
				console.error("[ua-chroma-key][android] exception", e);
				options.fail?.invoke(err);
				options.complete?.invoke(err);
			}, null);
		}
	}, null);
}

/**
 * Wraps the JSON object's callbacks so that chromaKey invokes them, passing each value through
 * unchanged.
 */
fun chromaKeyByJs(options: ChromaKeyOptionsJSONObject) {
	val newOptions = ChromaKeyOptions(
		options.src,
		options.keyColor,
		options.threshold,
		options.smoothness,
		options.spill,
		options.crop,
		fun(result){
			options.success?.invoke(result);
		},
		fun(err){
			options.fail?.invoke(err);
		},
		fun(res){
			options.complete?.invoke(res);
		},
	)
	chromaKey(newOptions)
}
