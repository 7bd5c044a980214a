// STAND-IN for the Umeng push/analytics/share SDK (com.umeng): the served com.umeng.sdk:push 4.2.0 and analytics clients work only with the vendor's push servers and load Android-only native libraries (libtnet, libcocklogic) that the JVM host cannot load.
package com.umeng.message.entity;

/**
 * Stand-in for the Umeng push message: the fields the
 * app's handlers read, and those the stand-in PushAgent routes by.
 */
public class UMessage {
    /** "notification" or "custom". */
    public String display_type = "notification";
    /** What a click does: "go_app", "go_url", "go_activity" or "go_custom". */
    public String after_open = "go_app";
    public String title;
    public String text;
    public String ticker;
    public String custom;
    public String url;
    public String activity;
    public int builder_id;
}
