/*
 * Drives a set of fragments from a RadioGroup. The constructor adds the first fragment to the
 * container and registers itself as the group's listener. Each check change becomes a child index,
 * and showTab shows the fragment at that index and hides every other added one. currentTab holds
 * the index last shown. Fragments and the group's children must line up by position, and the list
 * needs at least one entry.
 */
package com.jalbedor.blc.adpter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.jalbedor.blc.util.Constant;

import java.util.List;

/**
 * @comment 底部RadioGroup切换Fragment，当前页序号存于Constant.currentTab
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
	private List<Fragment> fragments;
	private RadioGroup rgs;
	private FragmentActivity fragmentActivity;
	private int fragmentContentId;
	/**
	 * Starts at 0 because the constructor always adds fragments.get(0) first.
	 */
	private int currentTab = 0;

	public FragmentTabAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments, int fragmentContentId, RadioGroup rgs) {
		this.fragments = fragments;
		this.rgs = rgs;
		this.fragmentActivity = fragmentActivity;
		this.fragmentContentId = fragmentContentId;
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		ft.add(fragmentContentId, fragments.get(0));
		ft.commit();
		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// The index is the child's position in the group, so a check on the third child sends
		// index 2 and shows fragments.get(2). Any child that is not a button still takes up a
		// position.
		for (int i = 0; i < rgs.getChildCount(); i++) {
			if (rgs.getChildAt(i).getId() == checkedId) {
				changed(radioGroup, checkedId, i);
			}
		}
	}

	protected void changed(RadioGroup radioGroup, int checkedId, int index) {
		// Records the index in the shared static so other screens can read which tab is open. The
		// subclass override skips this.
		Constant.currentTab = index;
		showTab(index);
	}

	/**
	 * 显示第index个Fragment，暂停离开的那个，首次显示时添加
	 */
	protected void showTab(int index) {
		Fragment fragment = fragments.get(index);
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		// Selecting the tab already shown skips the pause. onPause and onResume are called
		// directly, outside the fragment manager.
		if (index != currentTab) {
			fragments.get(currentTab).onPause();
		}
		// A fragment already added is only shown again, which keeps its views and state. One not
		// yet added joins the container in this transaction.
		if (fragment.isAdded()) {
			fragment.onResume();
		} else {
			ft.add(fragmentContentId, fragment);
		}
		for (int i = 0; i < fragments.size(); i++) {
			if (i == index) {
				ft.show(fragments.get(i));
			} else if (fragments.get(i).isAdded()) {
				ft.hide(fragments.get(i));
			}
		}
		// Commits even if the activity's state was already saved, where commit() would throw.
		ft.commitAllowingStateLoss();
		// Updated only after the commit, so the pause check above still sees the tab being left.
		currentTab = index;
	}
}
