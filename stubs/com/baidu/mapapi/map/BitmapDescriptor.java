/* Stand-in for the Baidu map SDK (not available here): an icon bitmap for markers. */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {

	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void recycle() {
		bitmap.recycle();
	}
}
