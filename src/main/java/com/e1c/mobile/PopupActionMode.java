package com.e1c.mobile;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Floating action mode that App starts for the root view: a row of the menu's items placed over
 * the content rectangle that the callback reports.
 */
class PopupActionMode extends ActionMode {

	private final App activity;
	private final App.ContentRectCallback callback;
	private final View view;
	private ActionModeHelper helper;

	PopupActionMode(App activity, App.ContentRectCallback callback, View view) {
		this.activity = activity;
		this.callback = callback;
		this.view = view;
	}

	void attachHelper(ActionModeHelper helper) {
		this.helper = helper;
	}

	void updatePosition() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	@Override
	public void setTitle(CharSequence title) {
	}

	@Override
	public void setTitle(int resId) {
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
	}

	@Override
	public void setSubtitle(int resId) {
	}

	@Override
	public void setCustomView(View view) {
	}

	@Override
	public void invalidate() {
	}

	@Override
	public void finish() {
	}

	@Override
	public Menu getMenu() {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public CharSequence getSubtitle() {
		return null;
	}

	@Override
	public View getCustomView() {
		return null;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return new MenuInflater(activity);
	}
}
