/* Stand-in for the Baidu map SDK (not available here): the answer of a cycling route search, which the app never starts. */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class BikingRouteResult extends SearchResult {
}
