/*
 * Wraps one styled Dialog that shows a looping animated image above a message. The constructor
 * builds the dialog and loads the animation once. show replaces the text and restarts the
 * animation, and cancel only hides the dialog so it can be shown again. dismiss drops the dialog,
 * after which isShowing returns false.
 */
package com.jalbedor.blc.publicview;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbebex.blc.R;

public class PopDialog{
	Context context;
	Dialog dialog;
	ImageView mProgressBar;
	Animation mAnimation;
	TextView mLoad_text;
	public PopDialog(Context context){
		this.context = context;
		dialog = new Dialog(context,R.style.MyDialogStyle);
		dialog.setContentView(R.layout.dialog_progress);	
		mProgressBar = (ImageView) dialog.findViewById(R.id.progress);
		mLoad_text = (TextView) dialog.findViewById(R.id.load_text);
		new AnimationUtils();
		mAnimation = AnimationUtils.loadAnimation(context,R.anim.dialogloading);
		LinearInterpolator li=new LinearInterpolator();
		// A linear interpolator runs the animation at a constant rate instead of easing in and
		// out, so each repeat joins the next smoothly.
		mAnimation.setInterpolator(li);
	}
	public void show(String load_text){
		// An already visible dialog is closed first so the new text and the restarted animation
		// appear as a fresh show.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		mLoad_text.setText(load_text);
		mProgressBar.startAnimation(mAnimation);
		dialog.show();
	}
	public void cancel(){
		if (dialog != null && dialog.isShowing())
			dialog.cancel();
	}
	public Boolean isShowing(){
		if (dialog != null)
			return dialog.isShowing();
		else
			return false;
	}
	/**
	 * Unlike cancel, this nulls the field, so the other null checks in this class treat the dialog
	 * as gone.
	 */
	public void dismiss(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		
	}

}
