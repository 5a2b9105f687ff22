/*
 * Stand-in for the Baidu location SDK's BDLocationListener (com.baidu.location): told of each
 * location that a started LocationClient finds.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
