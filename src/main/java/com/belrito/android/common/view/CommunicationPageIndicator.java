/*
 * Shows one label per page kind (chat, call or video, screen sharing) for a ViewPager whose
 * adapter is a CommunicationPagerAdapter. refresh works out from the adapter's pages which labels
 * show, and what they say. It runs on setViewPager, on every adapter change, and whenever the
 * count, the call kind or the pages change. A tap passes the label's kind index to the listener;
 * setCurrentPage only marks a label. updateVisibility shows or hides the bar and, with a hide
 * timer, hides it again after HIDE_DELAY.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.fragments.CommunicationPagerAdapter;
import com.belrito.android.common.listener.CommunicationPagerListener;
import com.xo.worktime.R;

/**
 * The labels of the communication screen's pages (0 chat, with its unread count, 1 call or video,
 * 2 screen sharing), the current one marked; a tap on one switches to its page. Only pages that
 * the pager holds show, and none while it holds one page. With a hide timer it hides itself after
 * a while.
 */
public class CommunicationPageIndicator extends LinearLayout implements View.OnClickListener {

	private static final long HIDE_DELAY = 5000;

	/**
	 * Indexed by page kind, not by pager position.
	 */
	private final TextView[] labels = new TextView[3];

	private CommunicationPagerListener listener;

	private ViewPager pager;

	private boolean hasHideTimer;

	private int chatMessageCount;

	private boolean isVideo;

	/**
	 * Posted on this view, so removeCallbacks can cancel a hide that is still waiting.
	 */
	private final Runnable hide = new Runnable() {
		@Override
		public void run() {
			setVisibility(GONE);
		}
	};

	public CommunicationPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < labels.length; i++) {
			labels[i] = new TextView(context);
			labels[i].setTag(i);
			labels[i].setOnClickListener(this);
			labels[i].setGravity(Gravity.CENTER);
			labels[i].setTextColor(getResources().getColor(android.R.color.white, null));
			addView(labels[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setCommunicationPagerListener(CommunicationPagerListener listener) {
		this.listener = listener;
	}

	/** Follows the pages of the pager's adapter and the page shown. */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// The pager needs its adapter already. The observer keeps the labels in step with later
		// page changes.
		pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refresh();
			}
		});
		refresh();
	}

	public void updateCallIndicator(boolean isVideo) {
		this.isVideo = isVideo;
		refresh();
	}

	public void setHasHideTimer(boolean hasHideTimer) {
		this.hasHideTimer = hasHideTimer;
		// Cancels any waiting hide; the new setting takes effect at the next updateVisibility.
		removeCallbacks(hide);
	}

	public void updateVisibility(boolean show) {
		// Cancelling first means each show restarts the five-second wait rather than adding a
		// second hide.
		removeCallbacks(hide);
		setVisibility(show ? VISIBLE : GONE);
		if (show && hasHideTimer) {
			postDelayed(hide, HIDE_DELAY);
		}
	}

	public void setCurrentPage(int page) {
		for (int i = 0; i < labels.length; i++) {
			// page is a label index; a value outside 0 to 2 leaves no label marked.
			labels[i].setSelected(i == page);
			labels[i].setBackgroundResource(i == page ? R.color.primary_dark : R.color.primary);
		}
	}

	public void addPage(int page) {
		refresh();
	}

	public void removePage(int page) {
		refresh();
	}

	public void updateChatMessageCount(int count) {
		chatMessageCount = count;
		refresh();
	}

	private void refresh() {
		CommunicationPagerAdapter adapter = pager == null ? null : (CommunicationPagerAdapter) pager.getAdapter();
		for (int i = 0; i < labels.length; i++) {
			boolean shown = false;
			// Say the pager holds chat and sharing: labels 0 and 2 show and label 1 stays gone.
			for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
				shown |= CommunicationPagerAdapter.pageIndex(adapter.getItem(p)) == i;
			}
			// Without an adapter shown stays false, so getCount is never reached on null. With one
			// page, every label is gone.
			labels[i].setVisibility(shown && adapter.getCount() > 1 ? VISIBLE : GONE);
		}
		// With 3 unread messages, the chat label uses page_chat_count with 3; at 0 it is the plain
		// label.
		labels[0].setText(chatMessageCount > 0 ? getResources().getString(R.string.page_chat_count, chatMessageCount)
				: getResources().getString(R.string.page_chat));
		labels[1].setText(isVideo ? R.string.page_video : R.string.page_call);
		labels[2].setText(R.string.page_sharing);
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			// The tag set in the constructor is the label's kind index, 0 to 2.
			listener.switchPage((Integer) view.getTag());
		}
	}
}
