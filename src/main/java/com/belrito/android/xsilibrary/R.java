package com.belrito.android.xsilibrary;

public final class R {
  public static final class drawable {
    public static final int ic_launcher = 2130837895;
  }
  public static final class string {
    public static final int default_actions_path = 2131165248;
    public static final int default_basic_calllog_url = 2131165252;
    public static final int default_calls_url = 2131165260;
    public static final int default_device_url = 2131165251;
    public static final int default_directories_url = 2131165254;
    public static final int default_enhanced_calllog_url = 2131165253;
    public static final int default_group_path = 2131165259;
    public static final int default_imrn_url = 2131165256;
    public static final int default_newcall_url = 2131165257;
    public static final int default_profile_url = 2131165250;
    public static final int default_services_url = 2131165255;
    public static final int default_user_path = 2131165258;
    public static final int default_xsi_version = 2131165249;
  }
}
