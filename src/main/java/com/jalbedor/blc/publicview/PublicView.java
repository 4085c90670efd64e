/*
 * Builds and immediately shows small modal dialogs from fixed layouts, each using the mydialog
 * style and the PopupAnimation1 window animation. The TipDialog variants return the Dialog so a
 * caller's own click listener can close it. When no listener is given, button1 just cancels the
 * dialog. LoginTipDialog sends the user to LoginActivity, and ToastDialog closes itself after
 * three seconds.
 */
package com.jalbedor.blc.publicview;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solbebex.blc.LoginActivity;
import com.solbebex.blc.R;

public class PublicView {
	/**
	 * A null title leaves the layout's own title text. A non-null listener replaces the default
	 * close action, so that listener must cancel the returned Dialog itself.
	 */
	public Dialog TipDialog2(final Context mContext, String title, final String msg, View.OnClickListener listener) {
		final View mView = LayoutInflater.from(mContext)
				.inflate(R.layout.tip_dialog_view2, null);
		final Dialog BarchDialog = new Dialog(mContext, R.style.mydialog);
		if(title!=null){
			TextView Tv = ((TextView) mView.findViewById(R.id.title));
			Tv.setText(title);
		}
		((TextView) mView.findViewById(R.id.msg)).setText(msg);
		// The default listener captures BarchDialog, which is why it is declared final.
		if(listener==null){
			listener=new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					BarchDialog.cancel();
				}
			};
		}
		
		mView.findViewById(R.id.button1).setOnClickListener(listener);	
		BarchDialog.setContentView(mView);
		BarchDialog.getWindow().setWindowAnimations(R.style.PopupAnimation1);
		BarchDialog.show();
		return BarchDialog;
	}
	/**
	 * Same as TipDialog2 but with a layout that has no title.
	 */
	public Dialog TipDialog1(final Context mContext, final String msg, View.OnClickListener listener) {
		final View mView = LayoutInflater.from(mContext)
				.inflate(R.layout.tip_dialog_view1, null);
		final Dialog BarchDialog = new Dialog(mContext, R.style.mydialog);
		((TextView) mView.findViewById(R.id.msg)).setText(msg);
		if(listener==null){
			listener=new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					BarchDialog.cancel();
				}
			};
		}
		mView.findViewById(R.id.button1).setOnClickListener(listener);	
		BarchDialog.setContentView(mView);
		BarchDialog.getWindow().setWindowAnimations(R.style.PopupAnimation1);
		BarchDialog.show();
		return BarchDialog;
	}
	/**
	 * Two-button confirm dialog: button1 runs the caller's listener, or cancels when it is null,
	 * and button2 always cancels whatever listener is passed.
	 */
	public Dialog TipDialog(Context mContext, String msg, View.OnClickListener listener) {
		final View mView = LayoutInflater.from(mContext)
				.inflate(R.layout.tip_dialog_view, null);
		final Dialog BarchDialog = new Dialog(mContext, R.style.mydialog);
		((TextView) mView.findViewById(R.id.msg)).setText(msg);
		
		if(listener==null){
			listener=new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					BarchDialog.cancel();
				}
			};
		}
		mView.findViewById(R.id.button1).setOnClickListener(listener);		
		mView.findViewById(R.id.button2).setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					BarchDialog.cancel();
				}
			});
		BarchDialog.setContentView(mView);
		BarchDialog.getWindow().setWindowAnimations(R.style.PopupAnimation1);
		BarchDialog.show();
		return BarchDialog;
	}
	/**
	 * A null or empty msg keeps the message text from the layout. Nothing is returned because both
	 * buttons close the dialog themselves.
	 */
	public void LoginTipDialog(final Context mContext, String msg) {
		final View mView = LayoutInflater.from(mContext).inflate(R.layout.logintip_dialog_view, null);		
		final Dialog BarchDialog = new Dialog(mContext, R.style.mydialog);
		if(msg!=null && !msg.equals("")){
			((TextView) mView.findViewById(R.id.msg)).setText(msg);			
		}
		mView.findViewById(R.id.button1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The login screen is started from the caller's context before the dialog
						// is cancelled.
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						mContext.startActivity(intent);
						BarchDialog.cancel();
					}
				});
		mView.findViewById(R.id.button2).setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					BarchDialog.cancel();
				}
			});
		BarchDialog.setContentView(mView);
		BarchDialog.getWindow().setWindowAnimations(R.style.PopupAnimation1);
		BarchDialog.show();
	}
	/**
	 * The view is inflated with the application context, but the Dialog itself needs the caller's
	 * context to attach a window.
	 */
	public void ToastDialog(Context context, String msg) {
		final View mView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.toast_center_view, null);
		final Dialog TipDialog = new Dialog(context, R.style.mydialog);  
		((TextView) mView.findViewById(R.id.msg)).setText(msg);
		TipDialog.setContentView(mView);
		TipDialog.getWindow().setWindowAnimations(R.style.PopupAnimation1);
		TipDialog.show();
		// new Handler() binds to the calling thread's Looper, so this must be called from the UI
		// thread or another looper thread.
		Handler handler=new Handler();
		handler.postDelayed(new Runnable() {
            public void run() {
            	// The check skips the cancel when the user has already closed the dialog within
            	// the 3000 ms.
            	if (TipDialog != null && TipDialog.isShowing())
    				TipDialog.cancel();
            }
        }, 3000);
	}
}
