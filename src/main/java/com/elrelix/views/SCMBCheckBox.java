/*
 * Adds one pressed-state rule to a standard CheckBox and keeps its three constructors unchanged.
 */
package com.elrelix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

/**
 * CheckBox that ignores the pressed state while its parent view is pressed.
 */
public class SCMBCheckBox extends CheckBox {

	@Override
	public void setPressed(boolean pressed) {
		// Only a press is blocked; a release always reaches super, so releases are never
		// swallowed.
		if(pressed && getParent() instanceof View && ((View) getParent()).isPressed()){
			return;
		}
		super.setPressed(pressed);
	}

	public SCMBCheckBox(Context context) {
		super(context);
	}

	public SCMBCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SCMBCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
