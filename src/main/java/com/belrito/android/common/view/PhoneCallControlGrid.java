package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.Button;
import android.widget.LinearLayout;

import com.xo.worktime.R;

/**
 * The buttons of the phone's call controls, addressed by slot: 0 mute, 1 hold, 2 speaker,
 * 13 overflow, and 14 the completion of a transfer after talking first, shown only while such a
 * transfer waits. Each button carries its slot as its tag.
 */
public class PhoneCallControlGrid extends LinearLayout {

	/**
	 * In the order of R.array.call_control_labels; that array needs at least five entries, or the
	 * constructor throws.
	 */
	private static final int[] SLOTS = { 0, 1, 2, 13, 14 };

	private final SparseArray<Button> buttons = new SparseArray<Button>();

	/**
	 * Holds the slots marked as no toggle; an absent slot reads false, so every button is a toggle
	 * until setButtonToggle says otherwise.
	 */
	private final SparseBooleanArray notToggles = new SparseBooleanArray();

	public PhoneCallControlGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		String[] labels = getResources().getStringArray(R.array.call_control_labels);
		for (int i = 0; i < SLOTS.length; i++) {
			Button button = new Button(context);
			button.setText(labels[i]);
			button.setTag(SLOTS[i]);
			button.setBackgroundResource(R.drawable.call_control_button);
			button.setTextColor(getResources().getColor(android.R.color.white, null));
			// Width 0 with weight 1: the five buttons share the row equally.
			addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			buttons.put(SLOTS[i], button);
		}
		// The transfer completion button starts hidden.
		setTransferTalkFirst(false);
	}

	/**
	 * Goes to every button, not to the grid itself; the clicked view's tag gives its slot.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		for (int i = 0; i < buttons.size(); i++) {
			buttons.valueAt(i).setOnClickListener(listener);
		}
	}

	public void setButtonEnabled(int slot, boolean enabled) {
		// slot must be one of SLOTS; any other finds no button and throws.
		buttons.get(slot).setEnabled(enabled);
	}

	/** A button that is no toggle (the speaker when it opens the audio sources) never shows selected. */
	public void setButtonSelected(int slot, boolean selected) {
		buttons.get(slot).setSelected(selected && !notToggles.get(slot));
	}

	public void setButtonToggle(int slot, boolean toggle) {
		notToggles.put(slot, !toggle);
		// Making a button no toggle also clears any selection it shows.
		if (!toggle) {
			buttons.get(slot).setSelected(false);
		}
	}

	public void setButtonIcon(int slot, int drawableRes) {
		buttons.get(slot).setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
	}

	public void setTransferTalkFirst(boolean transferTalkFirst) {
		buttons.get(14).setVisibility(transferTalkFirst ? VISIBLE : GONE);
	}

	public void enableTransferTalkFirst(boolean enabled) {
		buttons.get(14).setEnabled(enabled);
	}
}
