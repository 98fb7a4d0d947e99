/*
 * Builds a chroma-key error from a code, taking its message from chromaKeyErrors.
 */
package uts.sdk.modules.uaChromaKey

import io.dcloud.uniapp.UniError

open class ChromaKeyFailImpl(errCode: Number) : UniError(), ChromaKeyFail {
    override lateinit var errCode: Number;

    init {
        this.errSubject = uniErrorSubject;
        this.errCode = errCode;
        // A code with no entry gets an empty message.
        this.errMsg = chromaKeyErrors.get(errCode) ?: ""
    }
};
