/*
 * Displays a remote screen-sharing stream on a SurfaceView inside a ScreenSharingLayout, and sizes
 * the surface to fit its container at the sharing aspect ratio. A layout-change listener records
 * the container size for each orientation. setSurfacePosition reads those sizes, computes the
 * surface size and offset, and applies them on the UI thread. showSharing makes the views visible
 * and, when the chat has no active sharing, starts a background thread that waits for the first
 * successful positioning before it initialises and starts the session. Scale, move and ratio
 * callbacks all feed back into setSurfacePosition.
 */
package com.belrito.android.common.sharing;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ScreenSharingInfo;
import com.belrito.android.common.fragments.BaseFragment;
import com.belrito.android.common.utils.ChatMenuUtils;
import com.belrito.android.utils.Log;
import com.belrito.uss.IUssCallbacksListener;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Shows a remote screen-sharing session on a SurfaceView, keeping it in the
 * sharing aspect ratio and supporting scaling and moving of the surface.
 */
public class ScreenSharingFragment extends BaseFragment implements View.OnClickListener, ScreenSharingLayoutListener {
    private static final String TAG = Log.getTagUI(ScreenSharingFragment.class);

    /**
     * Initial width-to-height ratio for the surface, used until onRatioUpdated supplies another.
     */
    private static final double DEFAULT_RATIO = 1.2222222;
    /**
     * Static, so the last ratio received is shared by every instance of this fragment.
     */
    private static double sharingRatio = DEFAULT_RATIO;

    /**
     * Set on the UI thread once the surface has been sized; volatile so the polling thread in
     * showSharing sees the change.
     */
    private volatile boolean isSharingSurfaceReady;
    /**
     * Container sizes per orientation, where -1 means not yet measured; setSurfacePosition does
     * nothing until the pair for the current orientation is known.
     */
    private int viewWidthPortrait = -1;
    private int viewHeightPortrait = -1;
    private int viewWidthLandscape = -1;
    private int viewHeightLandscape = -1;

    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {

            // Reacts only when the bounds really change; a view taller than it is wide fills the
            // portrait pair, so 1080x1920 is stored as portrait.
            if ((top != oldTop) || (right != oldRight) || (bottom != oldBottom) || (left != oldLeft)) {
                Log.d(TAG, "[screen-sharing] onLayoutChangeListener left " + left + " oldLeft " + oldLeft + " top "
                           + top + " oldTop "
                           + oldTop + " right " + right + " oldRight " + oldRight + " bottom " + bottom
                           + " oldBottom " + oldBottom);

                int viewHeight = v.getHeight();
                int viewWidth = v.getWidth();

                if (viewHeight > viewWidth) {
                    viewHeightPortrait = viewHeight;
                    viewWidthPortrait = viewWidth;
                } else {
                    viewHeightLandscape = viewHeight;
                    viewWidthLandscape = viewWidth;
                }

                // Drops any zoom and re-fits the surface at scale 1, since the old size may not
                // suit the new bounds.
                sharingView.resetScale();

                setSurfacePosition(0, 0, 1);
            }
        }
    };

    private ScreenSharingLayout sharingView;
    private SurfaceView sharingSurface;
    private ChatBean currentChatBean;
    private ClientCommonApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[screen-sharing] onCreate");
        app = ClientCommonApplication.getInstance();
        super.onCreate(savedInstanceState);

        if (ClientCommonApplication.getInstance().isTablet()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View screenSharingView = inflater.inflate(R.layout.screen_sharing_fragment, container, false);
        screenSharingView.addOnLayoutChangeListener(onLayoutChangeListener);
        return screenSharingView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "[screen-sharing] onViewCreated");
        sharingView = (ScreenSharingLayout)view.findViewById(R.id.screen_sharing);
        sharingSurface = (SurfaceView)view.findViewById(R.id.sharingView);
        // Both stay hidden until showSharing, because setSurfacePosition skips its work while the
        // surface is invisible.
        sharingView.setVisibility(View.INVISIBLE);
        sharingSurface.setVisibility(View.INVISIBLE);
        sharingView.setOnClickListener(this); // updates call control visibility on tap
        sharingView.setScreenSharingLayoutListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (ClientCommonApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.xmpp_chat_menu, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ChatMenuUtils.onPrepareOptionsMenu(menu, currentChatBean, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ChatMenuUtils.handleCallItemSelected(item, currentChatBean, getActivity());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateToolbar() {
        if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onClick(View v) {
        if (v == sharingView && getParentFragment() instanceof CommunicationEventsListener) {
            ((CommunicationEventsListener)getParentFragment()).updateCallControlVisibility();
        }
    }

    /**
     * Needs onViewCreated to have run, since it uses sharingView and sharingSurface, and it
     * dereferences chatBean's screen-sharing info.
     */
    public void showSharing(final IUssCallbacksListener ussCallbacksListener, ChatBean chatBean) {
        currentChatBean = chatBean;
        ScreenSharingInfo screenSharingInfo = chatBean.getScreenSharingInfo();
        final String url = screenSharingInfo.getHost();
        final int port = screenSharingInfo.getPort();
        final String room = screenSharingInfo.getRoomId();
        final String title = chatBean.getTitle();

        Log.d(TAG, "[screen-sharing] showSharing chat: " + title + " room: " + room);

        sharingView.setVisibility(View.VISIBLE);
        sharingSurface.setVisibility(View.VISIBLE);
        // Can set isSharingSurfaceReady if the container size is already known; if not, the next
        // layout change does it.
        setSurfacePosition(0, 0, 1);

        if (!chatBean.hasActiveSharing()) {
            // Starts only when the chat has no active sharing, so a running session just gets its
            // views shown again.
            new Thread("SetSharing") {

                public void run() {

                    // Polls every 200 ms until the surface has been sized on the UI thread; an
                    // interruption is ignored and polling continues.
                    while (!isSharingSurfaceReady) {

                        try {
                            sleep(200);
                        } catch (InterruptedException e) {}
                    }

                    app.getUnifiedScreenSharing().init(sharingSurface, room);

                    Log.d(TAG, "[screen-sharing] init surface " + sharingSurface.hashCode());
                    String user = generateUser();
                    Log.d(TAG, "[screen-sharing] start " + url + " " + port + " " + title + " " + room);
                    app.getUnifiedScreenSharing().start(url, port, user, room, ussCallbacksListener);
                }

            }.start();
        }
    }

    /**
     * Builds the session user as the own full JID, a semicolon, then the device kind, for example
     * "<jid>;androidtablet" on a tablet.
     */
    private String generateUser() {
        StringBuilder user = new StringBuilder();

        user.append(app.getXmppManager().getOwnFullJid());
        user.append(";");

        if (app.isTablet()) {
            user.append("androidtablet");
        } else {
            user.append("androidphone");
        }

        return user.toString();
    }

    /**
     * dx and dy are used as translations only when scale is above 1; otherwise the surface is
     * centred along the axis that has spare room.
     */
    private void setSurfacePosition(final float dx, final float dy, double scale) {
        View v = getView();
        if (v == null || sharingSurface.getVisibility() != View.VISIBLE) {
            return;
        }

        int viewHeight;
        int viewWidth;

        if (app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewHeight = viewHeightPortrait;
            viewWidth = viewWidthPortrait;
        } else {
            viewHeight = viewHeightLandscape;
            viewWidth = viewWidthLandscape;
        }

        Log.d(TAG, "[screen-sharing] holder - viewHeight: " + viewHeight + " viewWidth: " + viewWidth);

        if (viewHeight != -1 && viewWidth != -1) {

            final ViewGroup.LayoutParams remoteParams = sharingSurface.getLayoutParams();

            Log.d(TAG, "[screen-sharing] surface  before width: " + remoteParams.width + " height: "
                       + remoteParams.height);

            // Compares the width the surface would need at full container height. For example,
            // height 1000 and ratio 1.5 need 1500, which is wider than a 1080 container, so the
            // width is fitted: at scale 1 the surface is 1080 by 720 and is placed at y
            // (1000-720)/2 = 140.
            int possibleWidth = (int)(viewHeight * sharingRatio);
            final boolean isPossibleWidthGreater = possibleWidth > viewWidth;
            final boolean isScaled = scale > 1.0;

            if (isPossibleWidthGreater) {
                // sharing ratio > screen ratio
                remoteParams.width = (int)(viewWidth * scale);
                remoteParams.height = (int)(viewWidth * scale / sharingRatio);
            } else {
                remoteParams.width = (int)(viewHeight * scale * sharingRatio);
                remoteParams.height = (int)(viewHeight * scale);
            }

            final int capturedViewHeight = viewHeight;
            final int capturedViewWidth = viewWidth;

            // The ready flag is set inside this runnable, after the new layout params are applied,
            // so the thread in showSharing proceeds only once the surface has its size.
            runOnUiThreadIfAttached(new Runnable() {

                @Override
                public void run() {

                    if (isScaled) {
                        sharingSurface.setTranslationX(dx);
                        sharingSurface.setTranslationY(dy);
                    } else if (isPossibleWidthGreater) {
                        sharingSurface.setX(0);
                        sharingSurface.setY((capturedViewHeight - remoteParams.height) / 2);
                    } else {
                        sharingSurface.setX((capturedViewWidth - remoteParams.width) / 2);
                        sharingSurface.setY(0);
                    }

                    sharingSurface.setLayoutParams(remoteParams);
                    sharingView.requestLayout();

                    Log.d(TAG, "[screen-sharing] setRemoteSurfacePosition LayoutParams after width: "
                               + remoteParams.width + " height: " + remoteParams.height);
                    isSharingSurfaceReady = true;
                    Log.d(TAG, "[screen-sharing] setRemoteSurfaceReady true");
                }
            });

        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    /**
     * A changed ratio re-fits the surface at scale 1 and discards any current zoom or move.
     */
    public void onRatioUpdated(double newRatio) {
        if (newRatio != sharingRatio) {
            sharingRatio = newRatio;
            setSurfacePosition(0, 0, 1);
        }
    }

    /**
     * Offset limits measured at each scale change as container size minus surface size; they are
     * negative when the surface is larger.
     */
    private float maxDx = 0;
    private float maxDy = 0;

    @Override
    public void onScaleChanged(float newScale) {
        // Measured before setSurfacePosition applies the new scale, so they reflect the surface as
        // it is currently laid out.
        maxDx = sharingView.getWidth() - sharingSurface.getWidth();
        maxDy = sharingView.getHeight() - sharingSurface.getHeight();
        setSurfacePosition(0, 0, newScale);
    }

    @Override
    public void onMoveEvent(float dx, float dy, float scale) {

        // When left plus dx is not negative, the x translation becomes 0. When it is below
        // container width minus surface width, it becomes maxDx; otherwise dx is kept. The same
        // rule applies to y with top and maxDy.
        int left = sharingSurface.getLeft();
        int top = sharingSurface.getTop();

        if (left + dx < 0) {
            if (left + dx < sharingView.getWidth() - sharingSurface.getWidth()) {
                dx = maxDx;
            }
        } else {
            dx = 0;
        }

        if (top + dy < 0) {
            if (top + dy < sharingView.getHeight() - sharingSurface.getHeight()) {
                dy = maxDy;
            }
        } else {
            dy = 0;
        }

        setSurfacePosition(dx, dy, scale);
    }
}
