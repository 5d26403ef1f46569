package com.solmetia.agent;

public final class R {
    private R() {}
    /** @noinspection ALL */
    public static final class color { private color() {} public static int amber=2131034139; public static int canvas=2131034156; public static int ink=2131034167; public static int mist=2131034180;}
    /** @noinspection ALL */
    public static final class drawable { private drawable() {} public static int email_shield=2131165271;}
    /** @noinspection ALL */
    public static final class id { private id() {} public static int blockedCount=2131230783; public static int codeInput=2131230791; public static int connectBtn=2131230793; public static int serverText=2131230856; public static int statusText=2131230867;}
    /** @noinspection ALL */
    public static final class layout { private layout() {} public static int activity_setup=2131427356; public static int activity_status=2131427357;}
    /** @noinspection ALL */
    public static final class string { private string() {} public static int app_name=2131492892;}
    /** @noinspection ALL */
    public static final class style { private style() {} public static int Theme_SolmeTia=2131558666;}
    /** @noinspection ALL */
    public static final class xml { private xml() {} public static int device_admin=2131689472;}
}
