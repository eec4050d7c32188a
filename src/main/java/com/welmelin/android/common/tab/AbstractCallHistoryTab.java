/*
 * A vertical LinearLayout base for the call history tab that holds the card listener, the tab
 * state and the long-press menu dialog, leaving selection, refresh, orientation and menu handling
 * to subclasses. hasContextMenu and dismissContextMenu share the contextMenu field: it is set
 * while a menu exists and cleared when dismissed here.
 */
package com.welmelin.android.common.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.view.CallLogTypeSwitcherBar;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.welmelin.android.common.widget.ThemedAlertDialog;

/**
 * The base of the call history tab: a view built in code, which opens a call log's card through
 * its listener, knows the tab's state (1 normal, 3 choosing a contact during a call) and keeps its
 * long-press menu.
 */
public abstract class AbstractCallHistoryTab extends LinearLayout implements View.OnCreateContextMenuListener,
        CallLogTypeSwitcherBar.OnFilterChangedListener, OnLanguageChangedListener {

    protected Context ctx;
    protected OnShowCallLogContactCardListener showContactCardListener;
    /**
     * Starts in the normal state, 1; per the class comment, 3 means choosing a contact during a
     * call.
     */
    protected int currentState = 1;
    /**
     * The long-press menu being shown; null when none has been opened or after dismissContextMenu.
     */
    protected ThemedAlertDialog contextMenu;

    public AbstractCallHistoryTab(Context context) {
        super(context);
        // Both constructors set vertical orientation, so children stack top to bottom whether the
        // view is built in code or inflated.
        setOrientation(VERTICAL);
    }

    public AbstractCallHistoryTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public boolean hasContextMenu() {
        // The field alone is not enough, because a dialog closed some other way keeps the field
        // set, so isShowing decides.
        return contextMenu != null && contextMenu.isShowing();
    }

    public void dismissContextMenu() {
        if (contextMenu != null) {
            contextMenu.dismiss();
            // Clearing the reference makes a second call a no-op and makes hasContextMenu return
            // false.
            contextMenu = null;
        }
    }

    public abstract void updateState(boolean isModeChooser);

    public abstract void onTabSelected();

    public abstract void onTabUnselected();

    public abstract void onClear();

    public abstract void onRefresh();

    public abstract void onChangeViewOrientation(int currentOrientation);

    public abstract boolean onOptionsItemSelected(MenuItem item);

    public abstract void onSelection(CallLogInfo callLogInfo);

    public abstract void onRemoveSelection();
}
