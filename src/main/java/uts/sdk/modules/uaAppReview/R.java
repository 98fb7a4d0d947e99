package uts.sdk.modules.uaAppReview;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
