/*
 * Stand-in for the umeng share SDK's platform enum (com.umeng.socialize.bean): the platforms the
 * app's share board offers.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, SMS
}
