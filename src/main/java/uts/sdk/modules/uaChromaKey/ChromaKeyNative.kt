/*
 * Removes a key-coloured background from an image and saves the result as a PNG in the app cache.
 * chromaKey is the entry point. It decodes the source and downscales it, picks a key colour, sets
 * each pixel's alpha from its chroma distance to the key, and can reduce colour spill and crop to
 * visible content before writing the file. The helpers keep no state. Failures come back as result
 * codes, not exceptions, and bitmaps are recycled along the way.
 */
package uts.sdk.modules.uaChromaKey

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

internal object ChromaKeyNative {
    private const val TAG = "ua-chroma-key"
    /**
     * Images whose shorter side is larger than this are scaled so that side equals it.
     */
    private const val TARGET_SHORT_SIDE = 1080

    fun chromaKey(
        srcPath: String,
        keyColorHex: String,
        threshold: Number,
        smoothness: Number,
        spill: Number,
        crop: Boolean,
    ): ChromaKeyNativeResult {
        Log.d(TAG, "chromaKey start src=$srcPath keyColor=$keyColorHex")
        // Every failure returns a non-zero code with an empty path and a 0x0 size, and success
        // uses code 0.
        if (srcPath.isBlank()) return ChromaKeyNativeResult(9008601, "src 不能为空", "", 0, 0)
        // An Exception while decoding, or a null decode (no Activity, missing file, unreadable
        // format), gives 9008602. Any other Throwable, such as OutOfMemoryError, gives 9008604.
        val loaded = try {
            decodeBitmap(srcPath)
        } catch (e: Exception) {
            null
        } catch (e: Throwable) {
            return ChromaKeyNativeResult(9008604, "绿幕抠图处理失败: ${e.message ?: e.javaClass.name}", "", 0, 0)
        } ?: return ChromaKeyNativeResult(9008602, "图片读取失败", "", 0, 0)

        try {
            val source = resizeForOutput(loaded)
            // The scaled copy replaces the original, so the original is freed at once to lower
            // peak memory.
            if (source != loaded) loaded.recycle()

            val width = source.width
            val height = source.height
            val pixels = IntArray(width * height)
            source.getPixels(pixels, 0, width, 0, 0, width, height)

            // 采样画面四边的像素均色作为抠色参考；四边均色不是明显偏绿时改用 keyColorHex。
            val sampledBorder = detectBorderColor(pixels, width, height)
            // The border must beat both red and blue by more than 15 in green. For example, a
            // border of (40,180,60) qualifies, while (120,130,125) falls back to keyColorHex.
            val useAutoKey = sampledBorder != null && sampledBorder[1] > sampledBorder[0] + 15 && sampledBorder[1] > sampledBorder[2] + 15
            val key = if (useAutoKey) sampledBorder!! else parseKeyColor(keyColorHex)
            Log.d(TAG, "key color ${key.joinToString(",")} detected=$useAutoKey")

            val keyR = key[0]
            val keyG = key[1]
            val keyB = key[2]
            // These are the key's U and V chroma values with the 128 offset dropped, so brightness
            // differences don't affect the comparison.
            val keyU = -0.168736 * keyR - 0.331264 * keyG + 0.5 * keyB
            val keyV = 0.5 * keyR - 0.418688 * keyG - 0.081312 * keyB
            // threshold sets the centre of the soft band and smoothness sets its width. For
            // example, threshold 0.4 with smoothness 0.2 gives inner 0.3 and outer 0.5.
            val innerEdge = (threshold.toDouble() - smoothness.toDouble() * 0.5).coerceIn(0.0, 1.0)
            // If clamping or a smoothness of 0 collapses the band, outer is nudged above inner.
            // When inner is already 1.0 they stay equal, but then every distance matches one of
            // the first two branches, so the ramp is never reached.
            val outerEdge = (threshold.toDouble() + smoothness.toDouble() * 0.5).coerceIn(0.0, 1.0).let { value ->
                if (value <= innerEdge) minOf(1.0, innerEdge + 0.0001) else value
            }
            val spillValue = spill.toDouble().coerceIn(0.0, 1.0)
            val output = IntArray(pixels.size)

            for (index in pixels.indices) {
                val pixel = pixels[index]
                var red = pixel shr 16 and 0xff
                var green = pixel shr 8 and 0xff
                var blue = pixel and 0xff

                // 在 U/V 色度平面上计算与抠色的距离
                val u = -0.168736 * red - 0.331264 * green + 0.5 * blue - keyU
                val v = 0.5 * red - 0.418688 * green - 0.081312 * blue - keyV
                // Dividing by 128, the half-range of a chroma component, puts the distance on the
                // same 0–1 scale as the edges.
                val distance = hypot(u, v) / 128.0

                val alpha = when {
                    distance <= innerEdge -> 0.0
                    distance >= outerEdge -> 1.0
                    else -> {
                        val t = (distance - innerEdge) / (outerEdge - innerEdge)
                        // This is smoothstep: t=0.5 gives alpha 0.5 and t=0.25 gives 0.15625.
                        t * t * (3.0 - 2.0 * t)
                    }
                }

                // Spill suppression pulls the key's dominant channel toward the larger of the
                // other two by the spill fraction. With a green key and spill 0.5, (100,200,120)
                // has its green reduced to 160.
                if (spillValue > 0.0) {
                    when {
                        // Ties favour green, then blue, so red is treated as dominant only when it
                        // is strictly larger than both.
                        keyG >= keyR && keyG >= keyB -> {
                            val ceiling = maxOf(red, blue)
                            if (green > ceiling) green = (green - (green - ceiling) * spillValue).toInt().coerceIn(0, 255)
                        }
                        keyB >= keyR && keyB >= keyG -> {
                            val ceiling = maxOf(red, green)
                            if (blue > ceiling) blue = (blue - (blue - ceiling) * spillValue).toInt().coerceIn(0, 255)
                        }
                        else -> {
                            val ceiling = maxOf(green, blue)
                            if (red > ceiling) red = (red - (red - ceiling) * spillValue).toInt().coerceIn(0, 255)
                        }
                    }
                }

                // The computed alpha is packed with the original or despilled colour channels,
                // which are kept even where alpha is 0.
                val outAlpha = round(alpha * 255).toInt().coerceIn(0, 255)
                output[index] = (outAlpha shl 24) or (red shl 16) or (green shl 8) or blue
            }

            val keyed = Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888)
            // Cropping returns the same bitmap when no pixel has non-zero alpha, so keyed is freed
            // only when a new bitmap came back.
            val result = if (crop) cropTransparentBounds(keyed) else keyed
            if (result != keyed) keyed.recycle()

            val file = createOutputFile()
            // PNG keeps the alpha channel, and the quality value has no effect on this lossless
            // format.
            FileOutputStream(file).use { out ->
                val ok = result.compress(Bitmap.CompressFormat.PNG, 100, out)
                if (!ok) {
                    result.recycle()
                    source.recycle()
                    return ChromaKeyNativeResult(9008603, "结果文件写入失败", "", 0, 0)
                }
            }

            val response = ChromaKeyNativeResult(0, "chromaKey:ok", Uri.fromFile(file).toString(), result.width, result.height)
            result.recycle()
            source.recycle()
            Log.d(TAG, "chromaKey ok ${response.imagePath} ${response.width}x${response.height}")
            return response
        } catch (e: Throwable) {
            Log.e(TAG, "chromaKey fail ${e.javaClass.name} ${e.message ?: "unknown"}")
            // loaded may already be recycled if a scaled copy replaced it, hence the check.
            if (!loaded.isRecycled) loaded.recycle()
            return ChromaKeyNativeResult(9008604, "绿幕抠图处理失败: ${e.message ?: e.javaClass.name}", "", 0, 0)
        }
    }

    // 采样画面四边条带中的像素求均值，作为自动抠色的背板色参考。
    // 条带宽为短边的 2%（下限 2px）。
    private fun detectBorderColor(pixels: IntArray, width: Int, height: Int): IntArray? {
        // For 1080x1920 the band is 21 px, so the first and last 21 rows and columns are averaged.
        val band = max(2, min(width, height) * 2 / 100)
        var r = 0L; var g = 0L; var b = 0L; var n = 0L
        for (y in 0 until height) {
            val inVerticalBand = y < band || y >= height - band
            for (x in 0 until width) {
                val inHorizontalBand = x < band || x >= width - band
                if (inVerticalBand || inHorizontalBand) {
                    val p = pixels[y * width + x]
                    r += (p shr 16) and 0xff
                    g += (p shr 8) and 0xff
                    b += p and 0xff
                    n++
                }
            }
        }
        // n is zero only when the width or height is zero.
        if (n == 0L) return null
        return intArrayOf((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
    }

    /**
     * Finds the bounding box of pixels with non-zero alpha and copies that region into a new
     * bitmap.
     */
    private fun cropTransparentBounds(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        val pixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)
        var minX = width
        var minY = height
        var maxX = -1
        var maxY = -1

        for (y in 0 until height) {
            for (x in 0 until width) {
                // ushr keeps the top byte unsigned, so any alpha from 1 to 255 counts as content.
                if (pixels[y * width + x] ushr 24 != 0) {
                    minX = minOf(minX, x)
                    maxX = maxOf(maxX, x)
                    minY = minOf(minY, y)
                    maxY = maxOf(maxY, y)
                }
            }
        }

        // A fully transparent image has no box, so the input is returned unchanged.
        if (maxX < minX || maxY < minY) return source
        return Bitmap.createBitmap(source, minX, minY, maxX - minX + 1, maxY - minY + 1)
    }

    /**
     * Returns null when the source can't be opened or decoded, and the stream is closed in either
     * case.
     */
    private fun decodeBitmap(src: String): Bitmap? {
        return openInputStream(src)?.use { input -> BitmapFactory.decodeStream(input) }
    }

    private fun resizeForOutput(source: Bitmap): Bitmap {
        val shortSide = minOf(source.width, source.height)
        if (shortSide <= TARGET_SHORT_SIDE) return source
        // For example, 2160x3840 gives a scale of 0.5 and a 1080x1920 output.
        val scale = TARGET_SHORT_SIDE / shortSide.toFloat()
        return Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }

    private fun openInputStream(src: String): InputStream? {
        val context = UTSAndroid.getUniActivity()?.applicationContext ?: return null
        return when {
            src.startsWith("content://") || src.startsWith("file://") -> context.contentResolver.openInputStream(Uri.parse(src))
            else -> File(src).takeIf { it.exists() }?.let { FileInputStream(it) }
        }
    }

    private fun createOutputFile(): File {
        val activity = UTSAndroid.getUniActivity() ?: throw IllegalStateException("无法获取 Android Activity")
        val directory = File(activity.cacheDir, "ua_chroma_key")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("无法创建输出目录")
        }
        // Output goes to cacheDir/ua_chroma_key, named by the current time in milliseconds.
        return File(directory, "chroma_${System.currentTimeMillis()}.png")
    }

    /**
     * Accepts RRGGBB with an optional leading #. Any other length, or a parse error, falls back to
     * pure green (0,255,0).
     */
    private fun parseKeyColor(colorHex: String): IntArray {
        val cleaned = colorHex.removePrefix("#")
        if (cleaned.length != 6) return intArrayOf(0, 255, 0)
        return try {
            intArrayOf(
                Integer.parseInt(cleaned.substring(0, 2), 16),
                Integer.parseInt(cleaned.substring(2, 4), 16),
                Integer.parseInt(cleaned.substring(4, 6), 16),
            )
        } catch (_: Throwable) {
            intArrayOf(0, 255, 0)
        }
    }
}
