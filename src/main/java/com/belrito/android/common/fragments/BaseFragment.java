package com.belrito.android.common.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.welmelin.android.common.util.ContextUtils;

/**
 * Base class for fragments.
 */
public abstract class BaseFragment extends Fragment {
    /** Returns a focus pool for the fragment, used when hiding the soft input.
     * Override in a subclass.
     **/
    protected abstract View getFocusPool();

    /** Invoked when items on the toolbar should be updated.
     * Override in a subclass.
     */
    public abstract void updateToolbar();

    /**
     *  Runs the specified action on the UI thread if activity is attached and the fragment is not detached.
     *  If the current thread is the UI thread, then the action is executed immediately.
     *  If the current thread is not the UI thread, the action is posted to the event queue.
     */
    protected void runOnUiThreadIfAttached(Runnable runnable) {
        // getActivity returns null once the fragment is no longer attached.
        Activity activity = getActivity();
        // When the activity is gone or the fragment is detached, the runnable is silently dropped
        // and never runs.
        if (activity != null && !isDetached()) {
            activity.runOnUiThread(runnable);
        }
    }

    /** Hides keyboard for fragment.
     * Requires overriding getFocusPool method.
     **/
    protected void hideKeyboard() {
        // A subclass returning null from getFocusPool makes this a no-op.
        if (getFocusPool() != null) {
            // Focus moves to the pool view before the input is hidden, so the text field loses
            // focus.
            getFocusPool().requestFocus();
            final FragmentActivity activity = getActivity();
            if (activity != null && !isDetached()) {
                ContextUtils.hideSoftInput(activity, getFocusPool());
            }
        }
    }
}
