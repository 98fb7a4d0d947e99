package uts.sdk.modules.uaRecordsWidget;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_rw_diaper = 0x7f0700c8;
    public static int ic_rw_feeding = 0x7f0700c9;
    public static int ic_rw_height = 0x7f0700ca;
    public static int ic_rw_plus = 0x7f0700cb;
    public static int ic_rw_sleep = 0x7f0700cc;
    public static int ic_rw_solid = 0x7f0700cd;
    public static int ic_rw_stool = 0x7f0700ce;
    public static int ic_rw_supplement = 0x7f0700cf;
    public static int ic_rw_water = 0x7f0700d0;
    public static int ic_rw_weight = 0x7f0700d1;
    public static int post_1 = 0x7f0700ed;
    public static int record_widget_bg = 0x7f0700ee;
  }

  public static final class font {
    private font() {}

    public static int dingtalk_jinbuti = 0x7f080000;
    public static int quicksand = 0x7f080001;
  }

  public static final class id {
    private id() {}

    public static int record_widget_bg_image = 0x7f09012f;
    public static int record_widget_image = 0x7f090130;
    public static int record_widget_root = 0x7f090131;
  }

  public static final class layout {
    private layout() {}

    public static int record_widget = 0x7f0c0064;
  }

  public static final class string {
    private string() {}

    public static int record_widget_desc_avatar = 0x7f0f0178;
    public static int record_widget_desc_feeding = 0x7f0f0179;
    public static int record_widget_desc_item = 0x7f0f017a;
    public static int record_widget_label_avatar = 0x7f0f017b;
    public static int record_widget_label_diaper = 0x7f0f017c;
    public static int record_widget_label_feeding = 0x7f0f017d;
    public static int record_widget_label_height = 0x7f0f017e;
    public static int record_widget_label_sleep = 0x7f0f017f;
    public static int record_widget_label_solid = 0x7f0f0180;
    public static int record_widget_label_stool = 0x7f0f0181;
    public static int record_widget_label_supplement = 0x7f0f0182;
    public static int record_widget_label_water = 0x7f0f0183;
    public static int record_widget_label_weight = 0x7f0f0184;
  }

  public static final class xml {
    private xml() {}

    public static int record_widget_avatar_info = 0x7f120002;
    public static int record_widget_feeding_info = 0x7f120003;
    public static int record_widget_small_info = 0x7f120004;
  }
}
