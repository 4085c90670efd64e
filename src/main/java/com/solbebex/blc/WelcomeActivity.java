/*
 * Routes the launch by a flag stored in the "AppConfig" preferences, whose name is prefixed with
 * Config.TAG. On the first run it clears the "isFrist" flag and goes straight to LoadingActivity.
 * On later runs it waits one second and then opens MainActivity, passing auto_logon true only when
 * that preference is set.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.jalbedor.blc.config.Config;

public class WelcomeActivity extends Activity {
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.welcome);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		sharedPreferences = getSharedPreferences(Config.TAG + "AppConfig",
				MODE_PRIVATE);
		Boolean isFirstRun = sharedPreferences.getBoolean("isFrist", true);
		
		//判断是否第一次运行
		if (isFirstRun) {
			// Posted rather than run inline, so it executes after onCreate returns.
			new Handler().post(new Runnable() {
				@Override
                public void run() {
                editor = sharedPreferences.edit();
                editor.putBoolean("isFrist", false);
                //提交到数据
                editor.commit();
                Intent intent= new Intent(WelcomeActivity.this, LoadingActivity.class);
                startActivity(intent);
                WelcomeActivity.this.finish();
				}
			});
		} else {
			//延迟1秒启动
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent=new Intent(WelcomeActivity.this,MainActivity.class) ;
					if (sharedPreferences.getBoolean("auto_logon", false)) {				
			        	intent.putExtra("auto_logon",true);
			        }
					// CLEAR_TOP removes any activities above an existing MainActivity in the task
					// instead of stacking another copy over them.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					WelcomeActivity.this.finish();
				}
			}, 1000);
		}
	}
}
