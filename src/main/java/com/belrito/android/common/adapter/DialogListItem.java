package com.belrito.android.common.adapter;

/**
 * An entry of a dialog's list: the label shown and the command it stands for.
 */
public class DialogListItem {

	private final String label;

	private final int command;

	private final boolean enabled;

	/**
	 * Enabled by default. Use the three-argument form for an item that is shown but can't be
	 * chosen.
	 */
	public DialogListItem(final String label, final int command) {
		this(label, command, true);
	}

	public DialogListItem(final String label, final int command, final boolean enabled) {
		this.label = label;
		this.command = command;
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getCommand() {
		return command;
	}

	/**
	 * The label, as the list shows it.
	 */
	@Override
	public String toString() {
		return label;
	}
}
