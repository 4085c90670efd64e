/*
 * Shows the user agreement in a title-less screen whose text view scrolls on its own; the back
 * button just finishes the activity.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class UserAgreementAcivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.useragreement);
		TextView tv=(TextView) this.findViewById(R.id.useragreementtext);
		// Without this movement method a plain TextView would not scroll text longer than its
		// height.
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		Button BackBt=(Button) this.findViewById(R.id.ua_back);
		BackBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
