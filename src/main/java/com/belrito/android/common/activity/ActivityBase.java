/*
 * Base activity that sets up the action bar with up navigation and reports every key, touch and
 * trackball dispatch to the application's idle-state manager as usage. It is tied to the shared
 * background event manager only while in the foreground. On resume it announces the state change,
 * handles pending events and then registers as listener. On pause it unregisters. Subclasses may
 * call applyDialogTheme to show as a dimmed panel.
 */
package com.belrito.android.common.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.belrito.android.common.module.BackgroundEventListener;
import com.belrito.android.common.module.BackgroundEventManager;

import org.belrito.common.application.ClientCommonApplication;

public abstract class ActivityBase 

	extends SafeAppCompatActivity

	implements BackgroundEventListener {

	/**
	 * Obtained in onCreate from the application, so onPause and onResume depend on onCreate having
	 * run first.
	 */
	private BackgroundEventManager backgroundEventManager;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Zero elevation removes the shadow under the action bar.
			actionBar.setElevation(0);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setHomeButtonEnabled(true);
		}
		backgroundEventManager = ClientCommonApplication.getInstance().getBackgroundEventManager();
	}

	@Override
	protected void onStop() {
		// The state change is reported before the superclass stop runs.
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Clearing the listener means the manager holds no reference to this activity as listener
		// once it leaves the foreground.
		backgroundEventManager.setListener(null);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		// Checking before registering handles events that arrived while paused. Later events come
		// in through onNewEvent.
		backgroundEventManager.checkForEvents(this);
		backgroundEventManager.setListener(this);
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
				onBackPressed();
				break;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Any key event counts as user activity before normal dispatch continues.
		ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
		return super.dispatchKeyEvent(event);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
		return super.dispatchTouchEvent(ev);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchTrackballEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTrackballEvent(final MotionEvent ev) {
		ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
		return super.dispatchTrackballEvent(ev);
	}

	@Override
	public void onNewEvent() {
		// Runs the same check as onResume, against this activity.
		backgroundEventManager.checkForEvents(this);
		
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
		// Each side is truncated to 80%: a 1080x1920 display gives an 864x1536 window.
		size.x = (int) (size.x * 0.8f);
		size.y = (int) (size.y * 0.8f);
		window.setLayout(size.x, size.y);
	}

	
}
