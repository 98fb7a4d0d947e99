/*
 * Result sent to callers: a status code and message, plus the output image path and its width and
 * height.
 */
package uts.sdk.modules.uaChromaKey

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ChromaKeyResult(
    @JsonNotNull var errCode: Number,
    @JsonNotNull var errMsg: String,
    @JsonNotNull var imagePath: String,
    @JsonNotNull var width: Number,
    @JsonNotNull var height: Number,
) : UTSObject()
