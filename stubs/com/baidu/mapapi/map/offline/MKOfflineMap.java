/* Stand-in for the Baidu map SDK (not available here): offline map data; the app only declares it. */
package com.baidu.mapapi.map.offline;

public class MKOfflineMap {
}
