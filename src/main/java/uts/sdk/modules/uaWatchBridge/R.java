package uts.sdk.modules.uaWatchBridge;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
