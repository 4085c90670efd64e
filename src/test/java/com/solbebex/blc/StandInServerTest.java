package com.solbebex.blc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Issue 3: the nearby stations come from the stand-in server to the map tab; a marker opens its card. */
public class StandInServerTest extends AppTestBase {

	@Test
	public void nearbyStationsShowAsMarkersAndATapShowsTheCard() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View tab = activity.fragments.get(0).getView();
		MapView map = (MapView) tab.findViewById(R.id.mapView);
		map.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 1080, 1600);
		List<ImageView> markers = new ArrayList<ImageView>();
		waitFor(() -> collectMarkers(map, markers) >= 4);

		markers.get(0).performClick();
		View card = tab.findViewById(R.id.stackitem);
		assertEquals(View.VISIBLE, card.getVisibility());
		String name = ((TextView) tab.findViewById(R.id.nametv)).getText().toString();
		assertTrue(name, name.length() > 0);
		assertTrue(((TextView) tab.findViewById(R.id.distancetv)).getText().toString().matches("距离[0-9.]+千米"));
		int piles = Integer.parseInt(((TextView) tab.findViewById(R.id.kpilenum)).getText().toString())
				+ Integer.parseInt(((TextView) tab.findViewById(R.id.mpilenum)).getText().toString());
		assertTrue(piles > 0);
	}

	private static int collectMarkers(ViewGroup group, List<ImageView> markers) {
		markers.clear();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).getTag() instanceof Marker) {
				markers.add((ImageView) group.getChildAt(i));
			}
		}
		return markers.size();
	}
}
