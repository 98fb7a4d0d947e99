/*
 * Holds JS-side chroma key options; src must be set before it is read, while null tuning fields
 * and callbacks mean the caller left them unset.
 */
package uts.sdk.modules.uaChromaKey

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ChromaKeyOptionsJSONObject : UTSJSONObject() {
    lateinit var src: String;
    var keyColor: String? = null;
    var threshold: Number? = null;
    var smoothness: Number? = null;
    var spill: Number? = null;
    var crop: Boolean? = null;
    var success: UTSCallback? = null;
    var fail: UTSCallback? = null;
    var complete: UTSCallback? = null;
}
