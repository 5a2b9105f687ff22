/*
 * Stand-in for the umeng share SDK's listener holder (com.umeng.socialize.controller.listener).
 */
package com.umeng.socialize.controller.listener;

public class SocializeListeners {

    /** The type of postShare's listener, which the app always leaves null. */
    public interface SnsPostListener {
    }
}
