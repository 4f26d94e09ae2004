/*
 * Stand-in for the Baidu location SDK callback (com.baidu.location.BDLocationListener), which
 * cannot be had. Only onReceiveLocation is implemented by the app.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
