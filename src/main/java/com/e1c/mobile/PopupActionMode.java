package com.e1c.mobile;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Floating action mode that App starts for the root view: a row of the menu's items placed over
 * the content rectangle that the callback reports.
 */
class PopupActionMode extends ActionMode {

	private final App activity;
	private final App.ContentRectCallback callback;
	private final View view;
	// The framework's menu, taken from a PopupMenu that is never shown.
	private final Menu menu;
	private final Rect contentRect = new Rect();
	private final int[] location = new int[2];
	ActionModeHelper helper;
	private CharSequence title;
	private CharSequence subtitle;
	private View customView;
	private boolean finished;

	PopupActionMode(App activity, App.ContentRectCallback callback, View view) {
		this.activity = activity;
		this.callback = callback;
		this.view = view;
		// The menu comes from a PopupMenu that is never shown, so the callback fills a real
		// framework menu.
		menu = new PopupMenu(activity, view).getMenu();
	}

	void attachHelper(ActionModeHelper helper) {
		this.helper = helper;
		// The two-way link lets helper.dismiss end this mode.
		helper.mode = this;
	}

	/**
	 * Moves the buttons to the content rectangle that the callback reports for the view.
	 */
	void updatePosition() {
		if (helper != null && !finished) {
			// The callback reports the rectangle in the view's coordinates. Offsetting it by the
			// view's window location gives the window coordinates that helper.show expects.
			callback.onGetContentRect(this, view, contentRect);
			view.getLocationInWindow(location);
			contentRect.offset(location[0], location[1]);
			helper.show(contentRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (helper != null) {
			// The buttons are hidden while the window lacks focus and keep their place for when it
			// returns.
			helper.setVisible(hasFocus);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
	}

	@Override
	public void setTitle(int resId) {
		title = activity.getText(resId);
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
		this.subtitle = subtitle;
	}

	@Override
	public void setSubtitle(int resId) {
		subtitle = activity.getText(resId);
	}

	@Override
	public void setCustomView(View view) {
		customView = view;
	}

	/**
	 * Lets the callback prepare the menu again and rebuilds one button per visible item.
	 */
	@Override
	public void invalidate() {
		// The callback prepares the menu even when no helper is attached or the mode has finished,
		// but buttons are rebuilt only while the mode is live.
		callback.onPrepareActionMode(this, menu);
		if (helper != null && !finished) {
			helper.removeButtons();
			for (int i = 0; i < menu.size(); i++) {
				final MenuItem item = menu.getItem(i);
				if (item.isVisible()) {
					helper.addButton(item.getTitle(), new View.OnClickListener() {
						public void onClick(View v) {
							callback.onActionItemClicked(PopupActionMode.this, item);
						}
					});
				}
			}
			// Placed again, since a different set of buttons changes the bar's width.
			updatePosition();
		}
	}

	/**
	 * Ends the mode once: the callback's onDestroyActionMode dismisses the helper.
	 */
	@Override
	public void finish() {
		if (!finished) {
			// Set before the callback, so the finish that helper.dismiss triggers from within
			// returns at once.
			finished = true;
			callback.onDestroyActionMode(this);
		}
	}

	@Override
	public Menu getMenu() {
		return menu;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public CharSequence getSubtitle() {
		return subtitle;
	}

	@Override
	public View getCustomView() {
		return customView;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return new MenuInflater(activity);
	}
}
