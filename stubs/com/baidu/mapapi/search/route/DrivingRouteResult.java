/* Stand-in for the Baidu map SDK (not available here): the answer of a driving route search. */
package com.baidu.mapapi.search.route;

import java.util.List;

import com.baidu.mapapi.search.core.SearchResult;

public class DrivingRouteResult extends SearchResult {

	private final List<DrivingRouteLine> routeLines;

	DrivingRouteResult(List<DrivingRouteLine> routeLines) {
		this.routeLines = routeLines;
	}

	public List<DrivingRouteLine> getRouteLines() {
		return routeLines;
	}
}
