package uts.sdk.modules.uaChromaKey;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
