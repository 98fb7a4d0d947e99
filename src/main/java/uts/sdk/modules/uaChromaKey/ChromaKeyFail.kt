/*
 * Error type for chroma-key failures, carrying a mutable numeric code.
 */
package uts.sdk.modules.uaChromaKey

import io.dcloud.uniapp.IUniError

interface ChromaKeyFail : IUniError {
    override var errCode: Number
}
