/*
 * Switches call audio between speakerphone, wired headset or handset, and a Bluetooth device,
 * using the Android AudioManager and the Bluetooth manager fetched from SipCallManager on each
 * use. Speaker and handset routes run on a new RouteAudioToDeviceThread, which lets the Bluetooth
 * manager route audio to the device and waits for its service connection before toggling the
 * speakerphone, so those methods return before the switch happens. A headset plug receiver, once
 * registered, re-routes video calls when a wired headset is plugged or unplugged. Every
 * switchSpeakerphone call reports to the SpeakerphoneListener, if set, and release() undoes the
 * Bluetooth, audio focus, speakerphone and receiver set-up.
 */
package com.belrito.android.common.calls.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.bluetooth.BluetoothManager;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.Log;

/** It is responsible to switch between different audio level (Headset, Speaker, Bluetooth) */
class AudioController {

  protected static final String TAG = Log.getTagClient(AudioController.class);

  private AudioManager mAudioManager;
  private Context mContext;
  /**
   * Null until registerHeadsetPlugReceiver runs; release() unregisters it only when set.
   */
  private BroadcastsHandler receiver;

  private SpeakerphoneListener speakerphoneListener;

  private SipCallManager sipCallManager;

  private TPJniManager jniManager;

  /**
   * Focus changes are only logged; losing or regaining focus never changes the audio route here.
   */
  private AudioManager.OnAudioFocusChangeListener audioFocusListener =
      new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
          Log.d(TAG, "[audioFocus] onAudioFocusChange: " + focusChange);
        }
      };

  public interface SpeakerphoneListener {

    void onSpeakerPhoneSwitched(boolean speakerPhone);
  }

  public AudioController(
      Context context,
      SipCallManager sipCallManager,
      TPJniManager jniManager,
      AudioManager audioManager,
      SpeakerphoneListener speakerphoneListener) {
    this.mContext = context;
    this.sipCallManager = sipCallManager;
    this.jniManager = jniManager;
    this.mAudioManager = audioManager;
    this.speakerphoneListener = speakerphoneListener;
  }

  /** ensures that listener to events from bluetooth chip will be registered */
  public void setBluetoothListener(BluetoothEventsListener bluetoothListener) {
    // With no Bluetooth manager the listener is not registered and nothing reports that.
    BluetoothManager bluetoothManager = sipCallManager.getBluetoothManager();
    if (bluetoothManager != null) {
      bluetoothManager.addListener(bluetoothListener);
    }
  }

  public void requestAudioFocus() {
    // Asks for lasting focus on the music stream; the result is only logged, so a refused request
    // does not stop the caller.
    int result =
        mAudioManager.requestAudioFocus(
            audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    Log.d(TAG, "[audioFocus] result from request: " + result);
  }

  private void abandonAudioFocus() {
    if (mAudioManager != null) {
      int result = mAudioManager.abandonAudioFocus(audioFocusListener);
      Log.d(TAG, "[audioFocus] result from request: " + result);
    }
  }

  public void registerHeadsetPlugReceiver() {
    // Call once per controller: the field keeps only the latest receiver, and release()
    // unregisters just that one.
    receiver = new BroadcastsHandler();
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_HEADSET_PLUG);
    mContext.registerReceiver(receiver, filter);
  }

  private void unregisterHeadsetPlugReceiver() {
    if (receiver != null) {
      try {
        // Android throws IllegalArgumentException for a receiver that is not registered, as on a
        // second release(); that is ignored here.
        mContext.unregisterReceiver(receiver);
      } catch (Exception ignored) {

      }
    }
  }

  private void resetBluetooth() {
    sipCallManager.resetBluetooth();
  }

  public class BroadcastsHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "[bluetoothDevice] wiredheadset broadcast");
      if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
        // States 1 and 2 count as plugged; any other value, such as 0, counts as unplugged.
        int state = intent.getExtras().getInt("state");
        if (state == 1 || state == 2) {
          if (sipCallManager.isVideoCall()) { // do not switch on speaker for audio calls
            switchSpeakerphone(false);
          }
          Log.v(TAG, "[BroadcastsHandler] ACTION_HEADSET_PLUG no speaker, headset is plug");
        } else {
          Log.v(TAG, "[BroadcastsHandler] ACTION_HEADSET_PLUG speaker, headset is unplug");
          if (sipCallManager.isVideoCall()) { // do not switch on speaker for audio calls
            // isBluetoothDeviceAvailable() is checked first, so getBluetoothManager() is only
            // dereferenced when it is non-null; the speaker turns on unless a Bluetooth device is
            // present and already carrying the audio.
            if (!isBluetoothDeviceAvailable()
                || !sipCallManager.getBluetoothManager().isAudioThroughBluetooth()) {
              switchSpeakerphone(true);
            }
          }
        }
      }
    }
  }

  public void switchSpeakerphone(boolean isOn) {
    // AudioManager is touched only when the state differs, but the listener below hears the
    // requested state on every call.
    if (isOn != getSpeakerOn()) {
      Log.d(TAG, "[bluetoothDevice] switchSpeakerphone " + isOn);
      setSpeakerOn(isOn);
    }
    if (speakerphoneListener != null) {
      speakerphoneListener.onSpeakerPhoneSwitched(isOn);
    }
  }

  /** help method for establishing audio path through bluetooth chip */
  @SuppressWarnings("WeakerAccess")
  private class RouteAudioToDeviceThread extends Thread {

    private boolean switchSpeakerOn = false;

    public RouteAudioToDeviceThread(boolean switchSpeakerOn) {
      this.switchSpeakerOn = switchSpeakerOn;
    }

    public void run() {
      // With no Bluetooth manager the speakerphone switch happens at once; otherwise it waits
      // until routeAudioToDevice and waitForServiceConnection have returned.
      if (sipCallManager.getBluetoothManager() != null) {
        sipCallManager.getBluetoothManager().routeAudioToDevice();
        sipCallManager.getBluetoothManager().waitForServiceConnection();
      }
      switchSpeakerphone(switchSpeakerOn);
    }
  }

  /** checks if bluetooth chip is available to use */
  public boolean isBluetoothDeviceAvailable() {
    // Each check guards against a missing Bluetooth manager and then returns false instead of
    // throwing.
    return sipCallManager.getBluetoothManager() != null
        && sipCallManager.getBluetoothManager().isBluetoothDeviceAvailable();
  }

  /** check if bluetooth chip is waiting to establish audio path */
  public boolean isWaitingForAudioRouteChange() {
    return sipCallManager.getBluetoothManager() != null
        && sipCallManager.getBluetoothManager().isWaitingForAudioRouteChange();
  }

  /** checks if audio is routed through bluetooth chip */
  public boolean isAudioThroughBluetooth() {
    return sipCallManager.getBluetoothManager() != null
        && sipCallManager.getBluetoothManager().isAudioThroughBluetooth();
  }

  private void setSpeakerOn(boolean on) {
    mAudioManager.setSpeakerphoneOn(on);
  }

  /** checks if audio is routed through speakers */
  public boolean getSpeakerOn() {
    return mAudioManager.isSpeakerphoneOn();
  }

  private void resetAudioManager() {
    if (mAudioManager != null) {
      // Turns the speaker off through switchSpeakerphone, so the listener is told false during
      // release().
      switchSpeakerphone(false);
    }
  }

  public void audioThroughSpeaker() {
    Log.d(TAG, "[bluetoothDevice] audioThroughSpeaker ");
    // Returns before the speaker is switched; the new thread turns it on later.
    new RouteAudioToDeviceThread(true).start();
  }

  public void audioThroughHandset() {
    Log.d(TAG, "[bluetoothDevice] audioThroughHandset ");
    new RouteAudioToDeviceThread(false).start();
  }

  public void audioThroughBluetooth() {
    Log.d(TAG, "[bluetoothDevice] audioThroughBluetooth ");
    // The speaker goes off at once on the caller's thread, before the Bluetooth route is
    // requested; with no Bluetooth manager only this switch happens.
    switchSpeakerphone(false);
    if (sipCallManager.getBluetoothManager() != null) {
      sipCallManager.getBluetoothManager().routeAudioToBluetooth();
    }
  }

  /**
   * Unless audio goes through bluetooth, routes audio to speaker by default. If wired headset is
   * plugged - audio will be routed to it
   */
  @SuppressWarnings("WeakerAccess")
  public void tuneAudioForVideoCall() {
    // This wait runs on the caller's thread, so the state checks below see the Bluetooth manager
    // after its service connection wait returns.
    if (sipCallManager.getBluetoothManager() != null) {
      sipCallManager.getBluetoothManager().waitForServiceConnection();
    }

    // No device: route by headset. Device present, not waiting and not on Bluetooth: route by
    // headset. Waiting for a route change or already on Bluetooth: leave routing alone.
    if (!isBluetoothDeviceAvailable()
        || (!isWaitingForAudioRouteChange() && !isAudioThroughBluetooth())) {
      Log.d(TAG, "[bluetoothDevice] tuneAudioForVideoCall in if");
      if (mAudioManager.isWiredHeadsetOn()) {
        // Handset route turns the speaker off, so audio follows the plugged wired headset.
        audioThroughHandset();
      } else {
        audioThroughSpeaker();
      }
    }
  }

  public void release() {
    // Steps run in this order: Bluetooth reset, focus abandoned, speaker off with listener
    // notified, then receiver unregistered.
    resetBluetooth();
    abandonAudioFocus();
    resetAudioManager();
    unregisterHeadsetPlugReceiver();
  }
}
