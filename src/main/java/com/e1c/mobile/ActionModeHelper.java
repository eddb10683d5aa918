package com.e1c.mobile;

import android.view.Window;

/**
 * The auxiliary window of App's action mode, which holds the mode's buttons over the root view.
 */
class ActionModeHelper {

	ActionModeHelper(App activity, Window window, UIView rootView) {
	}

	void dismiss() {
	}
}
