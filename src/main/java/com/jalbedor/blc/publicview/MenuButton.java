/*
 * A Button subclass that adds nothing beyond its single Context constructor.
 */
package com.jalbedor.blc.publicview;

import android.content.Context;
import android.widget.Button;

public class MenuButton extends Button {
	public MenuButton(Context context) {
		super(context);
	}
	
}
