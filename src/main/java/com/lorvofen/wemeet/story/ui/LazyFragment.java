/*
 * Turns ViewPager visibility hints and fragment resume and pause into four hooks that subclasses
 * override. The first time the fragment both has its activity created and is shown, onFirstVisible
 * runs. Later shows and hides call onUserVisible and onUserInvisible. The first hide calls
 * onFirstInvisible instead.
 */
package com.lorvofen.wemeet.story.ui;

import android.os.Bundle;

import com.lorvofen.wemeet.im.ui.AbstractFragment;

public class LazyFragment extends AbstractFragment {
	private boolean lazyLoaded;
	private boolean firstResume = true;
	private boolean firstVisibleHint = true;
	private boolean firstHideHint = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		lazyLoad();

	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume is skipped, because the first show is reported through
		// setUserVisibleHint and lazyLoad instead.
		if (firstResume) {
			firstResume = false;
		} else {
			if (getUserVisibleHint()) {
				onUserVisible();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getUserVisibleHint()) {
			onUserInvisible();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			// 第一次可见
			if (firstVisibleHint) {
				firstVisibleHint = false;
				lazyLoad();
			} else {
				onUserVisible();
			}

		} else {
			// 第一次不可见
			if (firstHideHint) {
				firstHideHint = false;
				onFirstInvisible();

			} else {
				onUserInvisible();
			}
		}
	}

	/**
	 * 数据懒加载：onActivityCreated 与第一次可见都到达后才调用 onFirstVisible
	 */
	public synchronized void lazyLoad() {
		// Runs onFirstVisible on the second call only, in either order. A hint that never turns
		// visible means it never runs.
		if (lazyLoaded) {
			onFirstVisible();
		} else {
			lazyLoaded = true;
		}

	}

	/**
	 * 当第一次进入界面初始化数据
	 */
	public void onFirstVisible() {

	}

	/**
	 * 用户可见界面
	 */
	public void onUserVisible() {

	}

	/**
	 * 第一次隐藏界面时调用
	 */
	public void onFirstInvisible() {

	}

	/**
	 * 用户不可见界面
	 */
	public void onUserInvisible() {

	}

}
