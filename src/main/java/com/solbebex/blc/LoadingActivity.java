/*
 * Shows the intro screen with no title bar. When its start button is tapped, it opens MainActivity
 * and finishes, so back does not return to the intro.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 首次运行的引导页
 */
public class LoadingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since requesting a window feature after content is set
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.loadingmain);
		findViewById(R.id.loading_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoadingActivity.this, MainActivity.class));
				finish();
			}
		});
	}
}
