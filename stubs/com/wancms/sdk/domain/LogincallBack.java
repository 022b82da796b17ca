// Stand-in for the Wancms game SDK (not on any registry): what a login hands back.
package com.wancms.sdk.domain;

public class LogincallBack {
    public long logintime;
    public String sign;
    public String username;
    //实名认证类型，替身不做实名认证
    public int RealNameType;
}
