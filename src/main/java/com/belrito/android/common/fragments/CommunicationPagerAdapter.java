/*
 * Holds the ordered page fragments and applies all of one pager update in a single
 * FragmentTransaction: instantiateItem adds or attaches pages, destroyItem detaches or removes
 * them, and finishUpdate commits. Each load builds the wanted page list, and setPages diffs it
 * against the current one, reports removed and added pages to the listener and moves the pager to
 * the page that the focus field picks. A screen sharing listener waits in sharingListener until
 * the sharing page has a view.
 */
package com.belrito.android.common.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.listener.CommunicationPagerListener;
import com.belrito.android.common.sharing.ScreenSharingFragment;
import com.belrito.uss.IUssCallbacksListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the communication screen, in this order: the chat, the call (SIP or XSI) and the
 * screen sharing of the chat. Loading a communication keeps the pages it still needs, adds and
 * removes the others (telling the pager listener), and shows the page that has the focus.
 */
public class CommunicationPagerAdapter extends PagerAdapter {

	/**
	 * Which page setPages shows: the chat, the call page, or the page shown now.
	 */
	private static final int FOCUS_CHAT = 0;
	private static final int FOCUS_CALL = 1;
	private static final int FOCUS_KEEP = -1;

	private final FragmentManager fragmentManager;

	private final ViewPager pager;

	private final CommunicationPagerListener listener;

	/**
	 * The order of this list is the pager's order of positions.
	 */
	private final List<Fragment> pages = new ArrayList<Fragment>();

	/**
	 * Open between the pager's first instantiateItem or destroyItem and finishUpdate.
	 */
	private FragmentTransaction transaction;

	/**
	 * Stays set after each setPages until another setter or handleXsiCall changes it.
	 */
	private int focus = FOCUS_CHAT;

	private IUssCallbacksListener sharingListener;

	private ChatBean sharingChat;

	public CommunicationPagerAdapter(FragmentManager fragmentManager, ViewPager pager, CommunicationPagerListener listener) {
		this.fragmentManager = fragmentManager;
		this.pager = pager;
		this.listener = listener;
		// All (at most three) pages stay in the pager, so only a page taken out is destroyed.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(this);
	}

	/** @return the indicator's number of a page: 0 chat, 1 call, 2 screen sharing */
	public static int pageIndex(Object page) {
		if (page instanceof ChatFragment) {
			return 0;
		}
		// Any page that is neither chat nor screen sharing counts as a call, so the SIP and XSI
		// call pages are both 1.
		return page instanceof ScreenSharingFragment ? 2 : 1;
	}

	public Fragment getCurrentItem() {
		int position = pager.getCurrentItem();
		// Right after pages are removed, the pager's position can be past the end of the list;
		// then there is no item.
		return position < pages.size() ? pages.get(position) : null;
	}

	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public int getItemPosition(Object object) {
		int position = pages.indexOf(object);
		// POSITION_NONE makes the pager destroy a page that has been taken out of the list.
		return position < 0 ? POSITION_NONE : position;
	}

	@SuppressWarnings("unchecked")
	private <T> T find(Class<T> type) {
		for (Fragment page : pages) {
			if (type.isInstance(page)) {
				return (T) page;
			}
		}
		return null;
	}

	public CallFragment getCallFragment() {
		return find(CallFragment.class);
	}

	public ChatFragment getChatFragment() {
		return find(ChatFragment.class);
	}

	public XsiCallFragment getXsiCallFragment() {
		return find(XsiCallFragment.class);
	}

	public ScreenSharingFragment getScreenSharingFragment() {
		return find(ScreenSharingFragment.class);
	}

	public void setFocusOnChat() {
		focus = FOCUS_CHAT;
	}

	public void setFocusOnCall() {
		focus = FOCUS_CALL;
	}

	/** The page shown stays, unless it is gone; then the call shows. */
	public void setFocusOnCallFromBackground() {
		focus = FOCUS_KEEP;
	}

	/** Loads the chat and the call; the screen sharing page stays while the chat shares. */
	public void loadCommunication(ChatBean chat, Call call) {
		ScreenSharingFragment sharing = getScreenSharingFragment();
		// Keeps an existing sharing page only while the chat still has active sharing; this
		// overload never creates one.
		load(chat, call, sharing != null && chat != null && chat.hasActiveSharing());
	}

	/** Loads the chat and the call, with the chat's screen sharing when there is a listener for it. */
	public void loadCommunication(ChatBean chat, Call call, IUssCallbacksListener ussCallbacksListener) {
		sharingListener = ussCallbacksListener;
		sharingChat = chat;
		load(chat, call, ussCallbacksListener != null);
		showPendingSharing();
	}

	private void load(ChatBean chat, Call call, boolean withSharing) {
		// Order: chat, SIP call, XSI call, screen sharing; existing pages are reused so they keep
		// their state.
		List<Fragment> wanted = new ArrayList<Fragment>();
		if (chat != null) {
			ChatFragment chatFragment = getChatFragment();
			wanted.add(chatFragment != null ? chatFragment : new ChatFragment());
			((ChatFragment) wanted.get(0)).setChat(chat);
		}
		if (call != null) {
			CallFragment callFragment = getCallFragment();
			wanted.add(callFragment != null ? callFragment : new CallFragment());
		}
		// An existing XSI call page always stays here; only removeXsiCallFragment takes it out.
		if (getXsiCallFragment() != null) {
			wanted.add(getXsiCallFragment());
		}
		if (withSharing) {
			ScreenSharingFragment sharing = getScreenSharingFragment();
			wanted.add(sharing != null ? sharing : new ScreenSharingFragment());
		}
		setPages(wanted);
	}

	public void handleXsiCall() {
		if (getXsiCallFragment() == null) {
			List<Fragment> wanted = new ArrayList<Fragment>(pages);
			// Goes right after the chat page or first; e.g. [chat, sharing] becomes [chat, XSI
			// call, sharing].
			wanted.add(getChatFragment() == null ? 0 : 1, new XsiCallFragment());
			focus = FOCUS_CALL;
			setPages(wanted);
		}
	}

	public void removeXsiCallFragment() {
		XsiCallFragment xsiCallFragment = getXsiCallFragment();
		if (xsiCallFragment != null) {
			List<Fragment> wanted = new ArrayList<Fragment>(pages);
			wanted.remove(xsiCallFragment);
			setPages(wanted);
		}
	}

	/**
	 * E.g. going from [chat, call] to [chat] reports the call page as removed and nothing as
	 * added; listeners hear of removals before additions.
	 */
	private void setPages(List<Fragment> wanted) {
		Fragment shown = getCurrentItem();
		List<Fragment> removed = new ArrayList<Fragment>(pages);
		removed.removeAll(wanted);
		List<Fragment> added = new ArrayList<Fragment>(wanted);
		added.removeAll(pages);
		pages.clear();
		pages.addAll(wanted);
		notifyDataSetChanged();
		for (Fragment page : removed) {
			listener.pageRemoved(page);
		}
		for (Fragment page : added) {
			listener.pageAdded(page);
		}
		// With FOCUS_KEEP the shown page stays if it is still listed; otherwise the SIP call page,
		// then the XSI one, and with neither the first page.
		Fragment target = focus == FOCUS_CHAT ? getChatFragment() : focus == FOCUS_CALL ? callPage() : pages.contains(shown) ? shown : callPage();
		if (target == null && !pages.isEmpty()) {
			target = pages.get(0);
		}
		if (target != null) {
			// Jumps without a scroll animation.
			pager.setCurrentItem(pages.indexOf(target), false);
		}
	}

	private Fragment callPage() {
		return getCallFragment() != null ? getCallFragment() : getXsiCallFragment();
	}

	/** The sharing starts once its page has a view. */
	private void showPendingSharing() {
		ScreenSharingFragment sharing = getScreenSharingFragment();
		if (sharingListener != null && sharing != null && sharing.getView() != null) {
			sharing.showSharing(sharingListener, sharingChat);
			sharingListener = null;
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment page = pages.get(position);
		// One transaction collects all adds, attaches, detaches and removes of the update.
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}
		if (!page.isAdded()) {
			transaction.add(container.getId(), page);
		} else if (page.isDetached()) {
			transaction.attach(page);
		}
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}
		// A page still listed is only detached and keeps its state; a page taken out of the list
		// is removed.
		if (pages.contains(object)) {
			transaction.detach((Fragment) object);
		} else {
			transaction.remove((Fragment) object);
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			// Commits now, so the pages' views exist when showPendingSharing checks for them.
			transaction.commitNowAllowingStateLoss();
			transaction = null;
		}
		showPendingSharing();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page owns the pager's view when it is that fragment's own view.
		return ((Fragment) object).getView() == view;
	}
}
