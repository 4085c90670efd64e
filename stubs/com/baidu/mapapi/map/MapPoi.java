/* Stand-in for the Baidu map SDK (not available here): a point of interest on the map; this map shows none. */
package com.baidu.mapapi.map;

/**
 * Empty, unlike the SDK's MapPoi, which gives a name, a uid and a position.
 */
public class MapPoi {
}
