package uts.sdk.modules.uaRecordsCalendar;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
