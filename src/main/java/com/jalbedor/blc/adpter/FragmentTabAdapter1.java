/*
 * Variant of the tab adapter whose check handling shows the chosen fragment and then forwards the
 * same radio group, checked id and index to an optional extra listener. It does not write the
 * shared Constant.currentTab.
 */
package com.jalbedor.blc.adpter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioGroup;

import java.util.List;

/**
 * @comment 站点详情页的Fragment切换，切换后通知额外的监听
 */
public class FragmentTabAdapter1 extends FragmentTabAdapter {
	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

	public FragmentTabAdapter1(FragmentActivity fragmentActivity, List<Fragment> fragments, int fragmentContentId, RadioGroup rgs) {
		super(fragmentActivity, fragments, fragmentContentId, rgs);
	}

	@Override
	protected void changed(RadioGroup radioGroup, int checkedId, int index) {
		// The fragment switch is committed before the extra listener runs.
		showTab(index);
		// With no listener set, a check change only switches fragments.
		if (onRgsExtraCheckedChangedListener != null) {
			onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioGroup, checkedId, index);
		}
	}

	public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
		this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
	}

	public interface OnRgsExtraCheckedChangedListener {
		void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index);
	}
}
