package de.brivoto.traveltrouble;

public final class R {
  public static final class mipmap { public static final int ic_launcher=0x7f050000, ic_launcher_fg=0x7f050001, ic_launcher_round=0x7f050002; }
  public static final class color { public static final int bg=0x7f010000, ic_bg=0x7f010001, ink=0x7f010002, mustard=0x7f010003, petrol=0x7f010004, white=0x7f010005, widget_sub=0x7f010006; }
  public static final class id { public static final int w_add=0x7f030000, w_bg=0x7f030001, w_brand=0x7f030002, w_root=0x7f030003, w_saldo=0x7f030004, w_sub=0x7f030005, w_title=0x7f030006, w_total=0x7f030007; }
  public static final class drawable { public static final int widget_bg=0x7f020000, widget_btn=0x7f020001; }
  public static final class layout { public static final int widget_trip=0x7f040000; }
  public static final class string { public static final int widget_desc=0x7f060000, widget_none_desc=0x7f060001; }
  public static final class style { public static final int AppTheme=0x7f070000; }
  public static final class xml { public static final int widget_none_info=0x7f080000, widget_trip_info=0x7f080001; }
}
