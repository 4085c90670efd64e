/* Stand-in for the Baidu location SDK (not available here): receives the fixes of a LocationClient. */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState);
}
