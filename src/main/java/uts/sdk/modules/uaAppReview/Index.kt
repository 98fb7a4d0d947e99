/*
 * Requesting an app review calls an empty lambda, so nothing happens.
 */
package uts.sdk.modules.uaAppReview

// 空实现：调用时不做任何事。
val requestAppReview = {
}

fun requestAppReviewByJs() {
  requestAppReview()
}
