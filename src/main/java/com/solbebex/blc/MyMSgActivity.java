/*
 * Shows the messages layout with no title bar. Its back button only finishes the activity,
 * returning to the screen that opened it.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 我的消息
 */
public class MyMSgActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.mymsgview);
		findViewById(R.id.msg_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
