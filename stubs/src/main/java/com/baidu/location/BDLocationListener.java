package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocationListener (com.baidu.location): told of each
 * location that a started LocationClient finds.
 */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
