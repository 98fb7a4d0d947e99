package uts.sdk.modules.uaRecordsNotify;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
