/*
 * Coordinates screen sharing for chats so that starting sharing on one chat first stops every chat
 * that still has active sharing. Work runs on a small thread pool. stoppingRooms and
 * waitingToStart are state shared between pool threads and guarded by the stoppingRooms lock: a
 * start request records the rooms it stopped and parks its chat, and each per-chat callback
 * listener removes a room when it reports stopped, starting the parked chat once the list is
 * empty. The UI listener is given the callback listener for a chat, or null to clear it.
 */
package com.belrito.android.common.sharing;

import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.uss.IUssCallbacksListener;
import com.xo.worktime.R;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.belrito.common.application.ClientCommonApplication;

/*
 * Controller class used to handle any screen sharing operations
 */
public class ScreenSharingController {
    
    private static final String TAG = Log.getTagClient(ScreenSharingController.class);
    private ScreenSharingUIListener uiListener;
    private ThreadPoolExecutor callBacksPool;
    /**
     * Room ids whose stop was requested while starting a chat, removed as stopped states arrive;
     * its monitor also guards waitingToStart.
     */
    private ArrayList<String> stoppingRooms;
    /**
     * Chat to start once stoppingRooms empties; null when no chat waits.
     */
    private ChatBean waitingToStart;

    public ScreenSharingController(ScreenSharingUIListener uiListener) {
        this.uiListener = uiListener;
        // Ten core threads, up to thirty, idle extra threads kept for one second, and a queue of
        // ten tasks; once all thirty threads are busy and the queue is full, execute rejects the
        // task with the executor's default policy, which throws.
        callBacksPool = new ThreadPoolExecutor(10, 30, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));
        stoppingRooms = new ArrayList<String>();
    }

    /**
     * Returns true when nothing needs doing: no license, no chat, or the chat already has active
     * sharing. False means the start was handed to the pool and finishes later.
     */
    public boolean handleScreenSharingOnCurrentChat(final ChatBean currentChat) {
        if (!LicenseManager.getInstance().isScreenSharingLicensed() || currentChat == null) {
            // if client is not licensed for this service
            // or it doesn't receive a chat
            // we will consider that the operation is already completed
            return true;
        }
        Log.started(TAG, "[screen-sharing] handleScreenSharingOnCurrentChat " + currentChat.getTitle());
        if (!currentChat.hasActiveSharing()) {
            callBacksPool.execute(new Runnable() {
                
                @Override
                public void run() {
                    // The loop works on a copy of the chat list.
                    final ArrayList<ChatBean> chatList = new ArrayList<ChatBean>(MockMSRPChatManager.getInstance().getChatList());
                    // The stopped callbacks, on other pool threads, wait until every room stopped
                    // here is in the list and the chat to start is kept.
                    synchronized (stoppingRooms) {
                        for (ChatBean chat : chatList) {
                            if (chat.hasActiveSharing()) {
                                final String roomId = chat.getScreenSharingInfo().getRoomId();
                                Log.d(TAG, "[screen-sharing] stop room: " + roomId);
                                ClientCommonApplication.getInstance().getUnifiedScreenSharing().stop(roomId);
                                stoppingRooms.add(roomId);
                            }
                        }
                        // Example: if no chat had active sharing, the list is empty and the chat
                        // starts at once; if two rooms were stopped, the chat waits until both
                        // report stopped.
                        if (stoppingRooms.isEmpty()) {
                            initSharingForChat(currentChat);
                            waitingToStart = null;
                        } else {
                            waitingToStart = currentChat;
                        }
                    }
                }
            });
            return false;
        }
        return true;
    }

    public void initSharingForChat(final ChatBean chatBean) {
        if (!LicenseManager.getInstance().isScreenSharingLicensed()) {
            return;
        }
        Log.started(TAG, "[screen-sharing] initSharingForChat " + chatBean.getTitle());
        // A chat without sharing info cannot be started, so its sharing is stopped and the UI gets
        // a null listener instead.
        if (!chatBean.hasScreenSharingInfo()) {
            stopSharingForChat(chatBean);
        } else {
            // Each start gets a fresh listener bound to this chat, so its callbacks update that
            // chat only.
            UssCallbacksListener  callbackListener = new UssCallbacksListener(chatBean);
            Log.started(TAG, "[screen-sharing] registerUssCallback " + callbackListener.hashCode());
            uiListener.handleCurrentScreenSharing(callbackListener, chatBean);
        }
    }

    public void stopSharingForChat(final ChatBean chatBean) {
        Log.started(TAG, "[screen-sharing] stopSharingForChat " + chatBean.getTitle());
        callBacksPool.execute(new Runnable() {
            
            @Override
            public void run() {
                // Only rooms with a non-empty id are stopped, and the room is not added to
                // stoppingRooms, so no parked start waits on it.
                if (chatBean.hasActiveSharing()) {
                    final String roomId = chatBean.getScreenSharingInfo().getRoomId();
                    if (!TextUtils.isEmpty(roomId)) {
                        Log.d(TAG, "[screen-sharing] stop room: " + roomId);
                        ClientCommonApplication.getInstance().getUnifiedScreenSharing().stop(roomId);
                    }
                }
            }
        });
        // The UI is cleared at once, without waiting for the pool task.
        uiListener.handleCurrentScreenSharing(null, chatBean);
    }

    private class UssCallbacksListener implements IUssCallbacksListener {

        private ChatBean chat;

        public UssCallbacksListener(ChatBean chat) {
            this.chat = chat;
        }

        @Override
        public void onStateChanged(final int state, final int errorCode, final String room) {
            callBacksPool.execute(new Runnable() {
                
                @Override
                public void run() {
                    Log.d(TAG, "[screen-sharing] onStateChanged chat: " + chat.getTitle() + " room: " + room + " state: " + state + " error: " + errorCode);
                    // State and error arrive as plain numbers: state 9 or any non-zero errorCode
                    // ends sharing for the chat, showing an error only when errorCode is non-zero;
                    // with no error, states 6 and 1 mark sharing active, state 0 counts as
                    // stopped, and any other state is ignored.
                    if (state == 9 || errorCode != 0) { //sending with errors
                        if (errorCode != 0) {
                            uiListener.onSharingError(getSharingErrorStringId(errorCode), chat);
                        }
                        MockMSRPChatManager.getInstance().notifyScreenSharingStopped(chat);
                        chat.clearScreenSharingInfo();
                        handleSharingStopped(room);
                    } else { // no errors
                        if (state == 6 || state == 1) {
                            chat.setActiveSharing(true);
                        } else if (state == 0) {
                            handleSharingStopped(room);
                        } 
                    }
                }

                private void handleSharingStopped(final String room) {
                    synchronized (stoppingRooms) {
                        // A room the controller was not waiting on leaves the list unchanged, and
                        // the chat's flag is still cleared.
                        stoppingRooms.remove(room);
                        chat.setActiveSharing(false);
                        // The parked chat starts only when the last awaited room has stopped;
                        // until then each stop just clears the UI for its own chat.
                        if (stoppingRooms.isEmpty() && waitingToStart != null) {
                            initSharingForChat(waitingToStart);
                            waitingToStart = null;
                        } else {
                            uiListener.handleCurrentScreenSharing(null, chat);
                        }
                    }
                }
            });
        }

        @Override
        public void onRatioUpdated(double ratio, String room) {
            Log.d(TAG, "[screen-sharing] onRatioUpdated  chat: " + chat.getTitle() + " room: " + room);
            // Ratio updates go straight to the UI on the callback's thread, not through the pool.
            uiListener.onRatioUpdated(ratio, room);
        }

        private int getSharingErrorStringId(int error) {
            // Error codes 1, 2 and 3 pick their own messages; every other code, negatives
            // included, gets the generic message.
            switch (error) {
                case 1:
                    return R.string.uss_error_404;
                case 2:
                    return R.string.uss_error_409_already_joined;
                case 3:
                    return R.string.uss_error_503;
                default:
                    return R.string.uss_error_generic;
            }
        }
    }

}
