/* Stand-in for the Baidu map SDK (not available here): one city's offline map; the app only declares it. */
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
}
