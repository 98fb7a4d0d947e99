/*
 * Options for a chroma-key call: a required source path, an optional key colour, tuning values and
 * crop flag, and optional success, fail and complete callbacks.
 */
package uts.sdk.modules.uaChromaKey

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ChromaKeyOptions(
    @JsonNotNull
    var src: String,
    var keyColor: String? = null,
    var threshold: Number? = null,
    var smoothness: Number? = null,
    var spill: Number? = null,
    var crop: Boolean? = null,
    var success: ((res: ChromaKeyResult) -> Unit)? = null,
    var fail: ((res: ChromaKeyFail) -> Unit)? = null,
    var complete: ((res: Any) -> Unit)? = null
) : UTSObject();
