package uts.sdk.modules.uaDouyinLogin;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
