/*
 * Shows a fixed error message with three buttons: one closes the screen, one copies the shown text
 * to the clipboard, and one replaces the message with the text of the launching intent's stack
 * extra.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ErrorActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setFinishOnTouchOutside exists only from API 11, so older devices skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}
		setContentView(R.layout.show_error);
		((TextView) findViewById(R.id.error_text)).setText(R.string.error_text);
		findViewById(R.id.error_btn_ok).setOnClickListener(this);
		findViewById(R.id.error_btn_copy).setOnClickListener(this);
		findViewById(R.id.error_btn_more).setOnClickListener(this);
	}

	public void onClick(View button) {
		if (button.getId() == R.id.error_btn_ok) {
			finish();
		} else if (button.getId() == R.id.error_btn_copy) {
			// Copies whatever the text view holds at that moment: the generic message, or the
			// stack after more was pressed.
			TextView error_text = (TextView) findViewById(R.id.error_text);
			Clipboard.copyPlainText(this, error_text.getText().toString());
		} else if (button.getId() == R.id.error_btn_more) {
			// Reveals the detail once: the more button hides itself and the copy button becomes
			// visible. A missing stack extra sets null, which a TextView shows as empty text.
			button.setVisibility(View.GONE);
			findViewById(R.id.error_btn_copy).setVisibility(View.VISIBLE);
			Intent intent = getIntent();
			String stack = intent.getStringExtra("stack");
			TextView error_text = (TextView)findViewById(R.id.error_text);
			error_text.setText(stack);
		}
	}

}
