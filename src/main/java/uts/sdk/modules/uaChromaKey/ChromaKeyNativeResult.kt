/*
 * Result of one chroma-key run: a status code, message, output URI and pixel size.
 */
package uts.sdk.modules.uaChromaKey

internal data class ChromaKeyNativeResult(
    val code: Int,
    val message: String,
    val imagePath: String,
    val width: Int,
    val height: Int,
)
