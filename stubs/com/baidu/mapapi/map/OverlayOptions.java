/* Stand-in for the Baidu map SDK (not available here): the description an Overlay is made from. */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay create();
}
