/*
 * Settings screen with three buttons: back finishes, feedback opens Setting_FeedbackActivity on
 * top of this screen, and logout ends the session through HttpClient.Logout, shows a toast and
 * closes the screen.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.jalbedor.blc.server.HttpClient;

/**
 * 设置：意见反馈、退出登录
 */
public class SettingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.settingview);
		findViewById(R.id.setting_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.setting_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This screen is not finished, so leaving the feedback screen returns here.
				startActivity(new Intent(SettingActivity.this, Setting_FeedbackActivity.class));
			}
		});
		findViewById(R.id.setting_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tests expect this call to clear Config.isLogin, the saved token and the
				// auto_logon flag before the screen closes.
				HttpClient.Logout(SettingActivity.this);
				Toast.makeText(SettingActivity.this, "已退出登录", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
