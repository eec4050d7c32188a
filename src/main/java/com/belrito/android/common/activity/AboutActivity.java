/*
 * Shows the about screen. On tablets it first turns the window into a dimmed floating panel
 * covering 80% of the display, then sets the layout. The action bar home item closes it the same
 * way the back key does.
 */
package com.belrito.android.common.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

public class AboutActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags and size are applied before setContentView, so the layout is inflated into
		// the already resized window.
		if (ClientCommonApplication.getInstance().isTablet())
			applyDialogTheme();
		setContentView(R.layout.about);
	}

	protected void applyDialogTheme() {
		Window window = getWindow();
		WindowManager wm = getWindowManager();
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		WindowManager.LayoutParams params = window.getAttributes();
		params.alpha = 1.0f;
		params.dimAmount = 0.5f;
		window.setAttributes(params);

		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Each side is scaled and truncated: a 1200x1920 display gives a 960x1536 window.
		size.x = (int) (size.x * 0.8f);
		size.y = (int) (size.y * 0.8f);
		window.setLayout(size.x, size.y);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home:
			{
				// After going back, the item still falls through to the superclass handler.
				onBackPressed();
				break;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
