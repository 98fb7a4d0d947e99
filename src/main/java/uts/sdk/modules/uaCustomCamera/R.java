package uts.sdk.modules.uaCustomCamera;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ua_camera_close = 0x7f070105;
    public static int ua_camera_confirm = 0x7f070106;
    public static int ua_camera_gallery = 0x7f070107;
    public static int ua_camera_shutter = 0x7f070108;
  }

  public static final class style {
    private style() {}

    public static int UaCustomCameraTheme = 0x7f10012a;
  }
}
