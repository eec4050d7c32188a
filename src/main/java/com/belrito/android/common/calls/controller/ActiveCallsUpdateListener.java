/*
 * Listener callbacks for call info updates, ended incoming or waiting calls, Bluetooth answer or
 * decline, and dialpad display.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

public interface ActiveCallsUpdateListener {

  void onCallInfoUpdated(Call call);

  void onIncomingCallTerminated();

  void onWaitingCallTerminated();

  void updateCurrentCalls();

  void onAnswerCallViaBluetooth();

  void showDialpadTab();

  void onDeclineCallViaBluetooth();

}
