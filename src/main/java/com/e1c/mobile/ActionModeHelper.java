package com.e1c.mobile;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The auxiliary window of App's action mode, which holds the mode's buttons over the root view.
 */
class ActionModeHelper {

	final App activity;
	final Window window;
	final UIView rootView;
	final LinearLayout bar;
	final PopupWindow popup;
	PopupActionMode mode;
	/**
	 * Once set, show does nothing, so a dismissed helper is never shown again.
	 */
	boolean dismissed;

	ActionModeHelper(App activity, Window window, UIView rootView) {
		this.activity = activity;
		this.window = window;
		this.rootView = rootView;
		bar = new LinearLayout(activity);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xF0303030);
		background.setCornerRadius(Utils.dpToPx(activity, 4));
		bar.setBackgroundDrawable(background);
		// Not focusable, so the text selection keeps the focus and Back reaches App.onBackPressed.
		popup = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
	}

	void removeButtons() {
		bar.removeAllViews();
	}

	void addButton(CharSequence label, View.OnClickListener listener) {
		TextView button = new TextView(activity);
		int padX = Utils.dpToPx(activity, 12);
		int padY = Utils.dpToPx(activity, 10);
		button.setPadding(padX, padY, padX, padY);
		button.setTextColor(Color.WHITE);
		button.setText(label);
		button.setOnClickListener(listener);
		bar.addView(button);
	}

	/**
	 * Places the buttons above the content rectangle (window coordinates), or below it when
	 * there is no room above, and keeps them inside the root view.
	 */
	void show(Rect content) {
		if (dismissed) {
			return;
		}
		// Measured without limits, the bar takes the natural size of its buttons before it is
		// placed.
		bar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int w = bar.getMeasuredWidth();
		int h = bar.getMeasuredHeight();
		// Centred on the content and clamped into the root view. For example, with root width
		// 1000, bar width 300 and centre 950, x = min(800, 700) = 700. A bar wider than the root
		// gets x = 0.
		int x = Math.max(0, Math.min(content.centerX() - w / 2, rootView.getWidth() - w));
		int y = content.top - h;
		if (y < 0) {
			// Goes below the content, but is raised as needed so that the bar's bottom stays
			// inside the root view.
			y = Math.min(content.bottom, Math.max(0, rootView.getHeight() - h));
		}
		if (popup.isShowing()) {
			// Passing -1 keeps the current width and height.
			popup.update(x, y, -1, -1);
		} else {
			popup.showAtLocation(window.getDecorView(), Gravity.LEFT | Gravity.TOP, x, y);
		}
	}

	void setVisible(boolean visible) {
		// INVISIBLE rather than GONE keeps the popup's size and place, so showing it again needs
		// no new layout.
		bar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Closes the window and ends the attached mode; safe to call again from the mode's end.
	 */
	void dismiss() {
		if (!dismissed) {
			// Set before mode.finish, so the nested dismiss that the mode's end triggers returns
			// at once.
			dismissed = true;
			popup.dismiss();
			if (mode != null) {
				mode.finish();
			}
		}
	}
}
